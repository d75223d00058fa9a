/*
 * Serializes an object graph while replacing, through replaceObject, any object whose class loader
 * lies outside a configured loader and its parent chain, any object that is not Serializable, and
 * any Throwable that an optional filter rejects or that matches a short fixed list of exception
 * class names. Flagged Throwables become CleansedException copies; other flagged objects either
 * fail the write or are written as null, depending on the strategy. Every constructor delegates to
 * the four-argument one, which computes the loader chain once. The problem exception classes are
 * resolved lazily on the first Exception check and then cached.
 */
package com.elsatia.util;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

/**
 * ObjectOutputStream subclass that is intended to gracefully prevent
 * non-serializable objects and objects with untrusted classes from
 * interfering with the serialization of surrounding objects. Problem
 * objects encountered during serialization are replaced with "cleaner" or
 * innocuous objects. Throwables are replaced with {@link CleansedException}s.
 *
 */
public class CleansingObjectOutputStream extends ObjectOutputStream
{
    /**
     * Chooses what replaceObject does with a flagged object that is not a Throwable; flagged
     * Throwables are converted to CleansedException under either strategy.
     */
    public enum NotSerialStrategy
    {
        FAIL, // non-serializable objects will result in NotSerializableException
        DISCARD // strips non-serializable objects from serialization stream
    }

    // exception classes that are always cleansed before serialization
    private static final String[] PROBLEM_EXCEPTIONS = new String[]
        {
            "javax.xml.stream.XMLStreamException",
            "groovy.lang.GroovyRuntimeException"
        };

    /**
     * Holds the configured loader followed by each of its ancestors, nearest first, and index 0 is
     * used to resolve the problem exception names. The array is empty when the configured loader
     * is null, and then only bootstrap classes pass isValidClassLoader.
     */
    private final ClassLoader[] _validClassLoaders;
    private final NotSerialStrategy _notSerialStrategy;
    /**
     * Stays null until isProblemException first sees an Exception that the filter accepts. It then
     * holds only those PROBLEM_EXCEPTIONS names that resolved through the first valid loader.
     */
    private List<Class<?>> _problemExceptions;
    /**
     * Optional; when set, any Throwable it does not accept is treated as a problem, including an
     * Error.
     */
    private final CollectionUtil.Filter<Throwable> _exceptionFilter;

    public CleansingObjectOutputStream(OutputStream out) throws IOException
    {
        this(out, NotSerialStrategy.FAIL);
    }

    public CleansingObjectOutputStream(OutputStream out, NotSerialStrategy notSerialStrategy) throws IOException
    {
        this(out, getClassLoader(CleansingObjectOutputStream.class), notSerialStrategy);
    }
    
    public CleansingObjectOutputStream(OutputStream out, NotSerialStrategy notSerialStrategy, CollectionUtil.Filter<Throwable> exceptionFilter) throws IOException
    {
        this(out, getClassLoader(CleansingObjectOutputStream.class), notSerialStrategy, exceptionFilter);
    }    

    public CleansingObjectOutputStream(OutputStream out, ClassLoader classLoader) throws IOException
    {
        this(out, classLoader, NotSerialStrategy.FAIL);
    }

    public CleansingObjectOutputStream(OutputStream out, ClassLoader classLoader, NotSerialStrategy notSerialStrategy) throws IOException
    {
        this(out, classLoader, notSerialStrategy, null);
    }
    
    public CleansingObjectOutputStream(OutputStream out, ClassLoader classLoader, NotSerialStrategy notSerialStrategy, CollectionUtil.Filter<Throwable> exceptionFilter) throws IOException
    {
        super(out);

        _validClassLoaders = toValidClassLoaders(classLoader);
        // A null strategy falls back to FAIL, the same default the shorter constructors pass.
        _notSerialStrategy = ObjectUtil.defaultIfNull(notSerialStrategy, NotSerialStrategy.FAIL);
        _exceptionFilter = exceptionFilter;

        // object replacement is only enabled when the runtime class comes from the same class loader as this class
        if (getClass().getClassLoader() == CleansingObjectOutputStream.class.getClassLoader())
        {
            // the enableReplaceObject call is protected by a SerializablePermission,
            // so we need to have permission to make this call.
            AccessController.doPrivileged(new PrivilegedAction<Void>()
                {
                    public Void run()
                    {
                        // Without this call ObjectOutputStream never invokes replaceObject, so an
                        // instance whose runtime class comes from another loader writes objects
                        // without any cleansing.
                        enableReplaceObject(true);
                        return null;
                    }
                });
        }
    }

    public NotSerialStrategy getNotSerialStrategy()
    {
        return _notSerialStrategy;
    }

    /**
     * Returns the object to write in place of obj. For example, under DISCARD a non-Serializable
     * field value is written as null, while an exception from a loader outside the chain becomes a
     * CleansedException keeping its message, cause and stack trace. That cause is itself written
     * through this method.
     */
    @Override
    protected Object replaceObject(Object obj) throws IOException
    {
        if (obj == null)
        {
            return obj;
        }

        ClassLoader objClassLoader = getObjectClassLoader(obj);
        if (!isValidClassLoader(objClassLoader) ||
            !(obj instanceof Serializable) ||
            isProblemException(obj))
        {
            if (obj instanceof Throwable)
            {
                obj = new CleansedException((Throwable)obj);
            }
            else if (_notSerialStrategy != NotSerialStrategy.DISCARD)
            {
                throw new NotSerializableException("Not allowed/able to serialize " + obj.getClass());
            }
            else
            {
                obj = null;
            }
        }

        return obj;
    }

    private boolean isValidClassLoader(ClassLoader objClassLoader)
    {
        if (objClassLoader == null) // bootstrap classes report a null class loader
        {
            return true;
        }

        // make sure objClassLoader is one of _validClassLoaders, otherwise cannot serialize
        for (ClassLoader cl : _validClassLoaders)
        {
            // Matching is by identity against the chain, so a child loader of the configured one
            // is not in the chain and its objects are rejected.
            if (cl == objClassLoader)
            {
                return true;
            }
        }

        return false;
    }

    private boolean isProblemException(Object obj)
    {
        if (!(obj instanceof Throwable))
        {
            return false;
        }

        // This runs before the Exception check, so a filter can flag Errors as well.
        if(_exceptionFilter != null && !_exceptionFilter.accept((Throwable)obj)) {
            return true;
        }

        if (!(obj instanceof Exception))
        {
            return false;
        }

        if (_problemExceptions == null)
        {
            _problemExceptions = AccessController.doPrivileged(new PrivilegedAction<List<Class<?>>>()
                {
                    public List<Class<?>> run()
                    {
                        List<Class<?>> clazzes = new ArrayList<Class<?>>(PROBLEM_EXCEPTIONS.length);
                        // A listed class counts only if this loader can see it, and names that
                        // fail to load are simply left out of the list.
                        ClassLoader cl = CollectionUtil.get(_validClassLoaders, 0);
                        for (String clazzName : PROBLEM_EXCEPTIONS)
                        {
                            try
                            {
                                // Passing false loads the class without running its static
                                // initializers.
                                Class<?> clazz = Class.forName(clazzName, false, cl);
                                clazzes.add(clazz);
                            }
                            catch (Exception e)
                            { // ignore if the class cannot be loaded
                            }
                        }

                        return clazzes;
                    }
                });
        }

        for (Class<?> problemException : _problemExceptions)
        {
            if (problemException.isInstance(obj))
            {
                return true;
            }
        }

        return false;
    }

    private static ClassLoader[] toValidClassLoaders(ClassLoader cl)
    {
        List<ClassLoader> cls = new ArrayList<ClassLoader>();
        // The walk stops when getParent returns null, meaning the bootstrap loader, so null is
        // never stored in the chain.
        while (cl != null)
        {
            cls.add(cl);
            cl = getParentClassLoader(cl);
        }

        return cls.toArray(new ClassLoader[cls.size()]);
    }

    private static ClassLoader getObjectClassLoader(Object obj)
    {
        // For a Class object the check uses the loader of that class itself, not the loader of
        // java.lang.Class.
        Class<?> objClazz = !(obj instanceof Class) ? obj.getClass() : (Class<?>)obj;
        return getClassLoader(objClazz);
    }

    private static ClassLoader getClassLoader(final Class<?> clazz)
    {
        // The privileged block lets the loader lookup run with this class's permissions when a
        // security manager is active.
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
