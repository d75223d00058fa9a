/*
 * Serializes an object graph while refusing objects whose class comes from a class loader outside
 * an allowed chain. The constructor records the given loader and all its ancestors and turns on
 * replacement. After that, ObjectOutputStream hands each object to replaceObject: classes from the
 * chain or the bootstrap loader pass unchanged, throwables from elsewhere become CleansedException
 * copies, and anything else aborts the write.
 */
package com.elsatia.util;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

public class CleansingObjectOutputStream extends ObjectOutputStream
{
	private final ClassLoader[] _validClassLoaders;

	public CleansingObjectOutputStream(OutputStream out) throws IOException
	{
		this(out, getClassLoader(CleansingObjectOutputStream.class));
	}

	public CleansingObjectOutputStream(OutputStream out, ClassLoader classLoader) throws IOException
	{
		super(out);
		_validClassLoaders = toValidClassLoaders(classLoader);
		
		// Replacement is turned on inside doPrivileged because, under a security manager,
		// ObjectOutputStream checks the enableSubstitution permission here.
		AccessController.doPrivileged(new PrivilegedAction<Void>()
		{
			public Void run()
			{
				enableReplaceObject(true); 
				return null;
			}
		});
	}
	
	@Override
	protected Object replaceObject(Object obj) throws IOException
	{
		if (obj == null)
		{
			return obj;
		}
		ClassLoader objClassLoader = getClassLoader(obj.getClass());
		if (!isValidClassLoader(objClassLoader))
		{
			if (!(obj instanceof Throwable))
			{
				throw new NotSerializableException("Not allowed to serialize " + obj.getClass());
			}
			// The copy keeps the message, cause and stack trace; the cause is written as its own
			// object, so it goes through this same check.
			obj = new CleansedException((Throwable)obj);
		}
		return obj;
	}
	
	private boolean isValidClassLoader(ClassLoader objClassLoader)
	{
		if (objClassLoader == null)
		{
			return true;
		}
		for(ClassLoader cl : _validClassLoaders)
		{
			if (cl == objClassLoader)
			{
				return true;
			}
		}
		return false;
	}

	private static ClassLoader[] toValidClassLoaders(ClassLoader cl)
	{
		List<ClassLoader> cls = new ArrayList<ClassLoader>();
		for(; cl != null; cl = getParentClassLoader(cl))
		{
			cls.add(cl);
		}
		return cls.toArray(new ClassLoader[cls.size()]);
	}
	
	private static ClassLoader getClassLoader(final Class<?> clazz)
	{
		return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>()
				{
					public ClassLoader run()
					{
						return clazz.getClassLoader(); 
					}
				});
	}
	private static ClassLoader getParentClassLoader(final ClassLoader classLoader)
	{
		return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>()
				{
					public ClassLoader run()
					{
						return classLoader.getParent(); 
					}
				});
	}

}
