package com.elsatia.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

/**
 * Static helpers that resolve class loaders and resources through fallbacks. A SecurityException
 * raised during any lookup is treated as "no loader" rather than propagated.
 */
public class ClassUtil
{
	
	private ClassUtil() {}
	
	// -------------------------------------------------------------
	// Class Loading Helpers
	// -------------------------------------------------------------
	
	public static ClassLoader getContextClassLoader()
	{
		return getContextClassLoader(null);
	}

	/**
	 * Returns the ClassLoader that is to be used to Class.forName() when executing on the current thread.
	 */
	public static ClassLoader getContextClassLoader(Class<?> clazz)
	{
		// Fallback order is the context loader, then the loader of clazz, then the system loader.
		// If every lookup is denied or empty, this still returns null.
		ClassLoader cl = getContextClassLoaderSafe();

		if (cl == null && clazz != null)
		{
			cl = getClassClassLoaderSafe(clazz);
		}

		if (cl == null)
		{
			cl = getSystemClassLoaderSafe();
		}

		return cl;
	}
	
	/**
	 * Push the specified classloader as the current thread classloader.
	 * @return the previous context classloader
	 */
	public static ClassLoader pushContextClassLoader(ClassLoader newClassLoader)
	{
		// The old loader is read before it is replaced so the caller can restore it in a finally
		// block. A null context loader is captured and restored as null.
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		restoreContextClassLoader(newClassLoader);
		
		return oldClassLoader;
	}
	
	/**
	 * Restore the specified classloader as the current thread classloader.
	 */
	public static void restoreContextClassLoader(ClassLoader oldClassLoader)
	{
		Thread.currentThread().setContextClassLoader(oldClassLoader);
	}
	
	/**
	 * Wrap an object into a proxy that ensures that execution occurs with a different
	 * classLoader.
	 */
	public static <T> T invokeWithClassLoader(T delegate, Class<? extends T> clazz, ClassLoader loader)
	{
		return invokeWithClassLoader(clazz, new InvokerWithClassLoader(loader, delegate));
	}
	
	/**
	 * Create a proxy instance that delegates the execution to the specified handler.
	 * @param <T> the interface to proxy
	 * @param clazz the interface to proxy
	 * @param handler the delegate
	 * @return the proxied object. May be unwrapped by calling <code>ClassUtil.unwrapProxy()</code>
	 */
	public static <T> T invokeWithClassLoader(Class<? extends T> clazz, InvokerWithClassLoader handler)
	{
		// The proxy class is defined in the handler's loader, so clazz must be an interface
		// visible from that loader. The same loader becomes the context loader during every call.
		return clazz.cast(Proxy.newProxyInstance(handler.getClassLoader(), new Class[]{clazz}, handler));
	}
	
	/**
	 * Unwrap an invocation proxy. 
	 * @return The unwrapped object, if it is a proxy from <code>ClassUtil.invokeWithClassLoader()</code>;
	 * otherwise the original object.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T unwrapProxy(T obj)
	{
		if (obj != null)
		{
			Class<?> objClass = obj.getClass();
			if (Proxy.isProxyClass(objClass))
			{
				InvocationHandler handler = Proxy.getInvocationHandler(obj);
				// Proxies with any other handler are returned unchanged. Only one level is
				// unwrapped.
				if (handler instanceof InvokerWithClassLoader)
				{
					InvokerWithClassLoader invoker = (InvokerWithClassLoader)handler;
					obj = (T)invoker._delegate;
				}
			}
		}
		return obj;
	}
	
	/**
	 * Checks if the specified classloader is the same as, or is a parent, of the target classloader
	 * @param cl the classloader who may be a parent
	 * @param clTarget the classloader who will be tested
	 * @return true if the <code> cl </code> is also a parent of <code> clTarget </code> or are the same; <code> false </code> if not
	 */
	public static boolean isAncestor(ClassLoader cl, ClassLoader clTarget)
	{
		// A null loader stands for the bootstrap loader, which is an ancestor of every loader, so
		// this returns true even when clTarget is null.
		if (cl == null)
		{
			return true;
		}

		// The walk ends at the top of the chain or where getParent is denied; a denied parent
		// counts as not found.
		for (; clTarget != null; clTarget = getParentClassLoaderSafe(clTarget))
		{
			if (cl == clTarget)
			{
				return true;
			}
		}

		return false;
	}
	
	// -------------------------------------------------------------
	// Resources
	// -------------------------------------------------------------
	
	public static URL getResource(String resource)
	{
		return getResource(resource, null);
	}
	
	/**
	 * Return the URL of the resource at the given path.
	 * The resource will be accessed from the following class loaders in order, stopping on the first match:
	 * The context class loader;
	 * The class loader of <code>clazz</code>;
	 * The system class loader.
	 * @param resource The path of the resource; leading slashes are removed.
	 * @return The URL of the resource at the given path; <code>null</code> if the resource at the path could not be found.
	 */
	public static URL getResource(String resource, Class<?> clazz)
	{
		// remove leading slashes, as ClassLoader.getResource(String) expects
		// a resource path without the leading slash
		for (; !resource.isEmpty() && resource.charAt(0) == '/'; resource = resource.substring(1)){}
		
		// The context loader is searched first, from the child up through each parent, stopping on
		// the first hit.
		URL resourceUrl = findResource(getContextClassLoaderSafe(), resource);
		if (resourceUrl == null)
		{
			if (clazz != null)
			{
				resourceUrl = findResource(getClassClassLoaderSafe(clazz), resource);
			}
			
			if (resourceUrl == null)
			{
				// The system loader is the last resort, reached whenever both loader chains found
				// nothing.
				resourceUrl = ClassLoader.getSystemResource(resource);
			}
		}
		
		return resourceUrl;
	}
	
	public static InputStream getResourceAsStream(String resource)
	{
		return getResourceAsStream(resource, null);
	}
	
	/**
	 * Return the InputStream for the resource at the given path.
	 * The resource will be accessed from the following class loaders in order, stopping on the first match:
	 * The context class loader;
	 * The class loader of <code>clazz</code>;
	 * The system class loader.
	 * @param resource The path of the resource; leading slashes are removed.
	 * @return The InputStream of the resource at the given path; <code>null</code> if the resource at the path could not be found.
	 */
	public static InputStream getResourceAsStream(String resource, Class<?> clazz)
	{
		try
		{
			URL resourceUrl = getResource(resource, clazz);
			// Returns null when the resource is missing. The caller owns the stream and must close
			// it. An IOException from opening is rethrown unchecked.
			return (resourceUrl != null) ? resourceUrl.openStream() : null;
		}
		catch (IOException e)
		{
			throw new RuntimeException("Could not open resource " + resource, e);
		}
	}
	
	private static URL findResource(ClassLoader loader, String resource)
	{
		// Asks the given loader first, then each parent in turn. A denied getParent ends the
		// search early with null.
		for (; loader != null; loader = getParentClassLoaderSafe(loader))
		{
			URL resourceUrl = loader.getResource(resource);
			if (resourceUrl != null)
			{
				return resourceUrl;
			}
		}
		
		return null;
	}
	
	private static ClassLoader getContextClassLoaderSafe()
	{
		try
		{
			return Thread.currentThread().getContextClassLoader(); 
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
	
	private static ClassLoader getClassClassLoaderSafe(Class<?> clazz)
	{
		try
		{
			return clazz.getClassLoader(); 
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
	
	private static ClassLoader getParentClassLoaderSafe(ClassLoader loader)
	{
		try
		{
			return loader.getParent(); 
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
	
	private static ClassLoader getSystemClassLoaderSafe()
	{
		try
		{
			return ClassLoader.getSystemClassLoader();
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
	
	protected static class InvokerWithClassLoader implements InvocationHandler
	{
		private final ClassLoader _loader;
		private final Object _delegate;
		
		protected InvokerWithClassLoader(ClassLoader loader, Object delegate)
		{
			_loader = loader;
			_delegate = delegate;
		}

		public ClassLoader getClassLoader()
		{
			return _loader;
		}
		
		protected Object unwrapProxy(Object obj)
		{
			return ClassUtil.unwrapProxy(obj);
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// The delegate runs with _loader as the context loader. The finally block restores the
			// previous loader even on failure, so nested proxies unwind in reverse order.
			ClassLoader oldClassLoader = pushContextClassLoader(_loader);
			try
			{
				return method.invoke(_delegate, args);
			}
			catch (InvocationTargetException e)
			{
				// Rethrows the delegate's own exception instead of the reflective wrapper, so
				// callers of the proxy see what the delegate threw.
				throw e.getCause();
			}
			finally
			{
				restoreContextClassLoader(oldClassLoader);
			}
		}
	}


}
