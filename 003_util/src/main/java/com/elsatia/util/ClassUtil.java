package com.elsatia.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

/**
 * A class utility class.
 */
public class ClassUtil {

	/**
	 * Private constructor.
	 */
	private ClassUtil() {
	}

	/**
	 * Get the current context class loader. If null then use the system class loader
	 * 
	 * @return the loader
	 */
	public static ClassLoader getContextClassLoader() {
		return getContextClassLoader(null);
	}

	/**
	 * Get the current context class loader. usually the calling class.
	 * 
	 * @param clazz the calling class
	 * 
	 * @return the classloader
	 */
	public static ClassLoader getContextClassLoader(final Class<?> clazz) {
		// Falls back from the context loader to the class's own loader, then to the system loader;
		// the result is null only if all three are unavailable or denied.
		ClassLoader loader = getContextClassLoaderSafe();
		if (loader == null && clazz != null) {
			loader = getClassClassLoaderSafe(clazz);
		}
		if (loader == null) {
			loader = getSystemClassLoaderSafe();
		}
		return loader;
	}

	/**
	 * Get the current context class loader and set new context. If possible.
	 * 
	 * @param newClassLoader the new class loader
	 * 
	 * @return the last classLoader
	 */
	public static ClassLoader pushContextClassLoader(final ClassLoader newClassLoader) {
		// The previous loader, possibly null, is returned so the caller can restore it in a
		// finally block.
		ClassLoader oldClassLoader = getContextClassLoaderSafe();
		restoreContextClassLoader(newClassLoader);
		return oldClassLoader;
	}

	/**
	 * Restore the context classloader. If possible.
	 * 
	 * @param oldClassLoader the classloader to restore.
	 */
	public static void restoreContextClassLoader(final ClassLoader oldClassLoader) {
		setContextClassLoaderSafe(oldClassLoader);
	}

	/**
	 * Get a delegate that is bound to a class loader.
	 * 
	 * @param delegate an existing delegate
	 * @param clazz the class of the object
	 * @param loader the classloader
	 * 
	 * @return the new delegate.
	 */
	public static <T> T invokeWithClassLoader(final T delegate, final Class<? extends T> clazz, ClassLoader loader) {
		return invokeWithClassLoader(clazz, new InvokerWithClassLoader(loader, delegate));
	}

	/**
	 * Get a delegate that is bound to a class loader.
	 * 
	 * @param delegate an existing delegate
	 * @param classes the list of classes of the object
	 * @param loader the classloader
	 * 
	 * @return the new delegate.
	 */
	public static Object invokeWithClassLoader(final Object delegate, final Class<?>[] classes, final ClassLoader loader) {
		return invokeWithClassLoader(classes, new InvokerWithClassLoader(loader, delegate));
	}

	/**
	 * Get a delegate by invocation.
	 * 
	 * @param clazz the class to invoke
	 * @param handler the handler
	 * 
	 * @return the new delegate.
	 */
	public static <T> T invokeWithClassLoader(final Class<? extends T> clazz, InvokerWithClassLoader handler) {
		// clazz must be an interface, as Proxy requires; the cast checks the proxy against it.
		return clazz.cast(invokeWithClassLoader(new Class[] { clazz }, handler));
	}

	/**
	 * Get a delegate by invocation.
	 * 
	 * @param classes the list of the classes to invoke
	 * @param handler the handler
	 * 
	 * @return the new delegate.
	 */
	public static Object invokeWithClassLoader(final Class<?>[] classes, InvokerWithClassLoader handler) {
		// The proxy class is defined in the handler's loader, so every listed interface must be
		// visible from it.
		return Proxy.newProxyInstance(handler.getClassLoader(), classes, handler);
	}

	/**
	 * Unwrap a proxied object of type.
	 * 
	 * @param obj the object to unwrap
	 * 
	 * @return the delegate.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T unwrapProxy(T obj) {
		if (obj != null && Proxy.isProxyClass(obj.getClass())) {
			// Only proxies whose handler is an InvokerWithClassLoader can be unwrapped; any other
			// proxy fails this cast with ClassCastException.
			InvokerWithClassLoader invoker = (InvokerWithClassLoader) Proxy.getInvocationHandler(obj);
			obj = (T) invoker._delegate;
		}
		return obj;
	}

	/**
	 * Determine if one classloader is an ancestor of another classloader.
	 * 
	 * @param cl the ancestor classloader
	 * @param clTarget the potential descendant
	 * 
	 * @return true if cl is null, is clTarget itself or is one of its ancestors
	 */
	public static boolean isAncestor(ClassLoader cl, ClassLoader clTarget) {
		if (cl == null) {
			return true;
		}
		while (clTarget != null) {
			if (cl == clTarget) {
				return true;
			}
			// A parent that cannot be read ends the walk as if the root had been reached.
			clTarget = getParentClassLoaderSafe(clTarget);
		}
		return false;
	}

	/**
	 * Get a resource from the context class loader, the class loader of a particular class, or the system class loader.
	 * 
	 * @param resource the resource to get
	 * 
	 * @return the URL for the resource
	 */
	public static URL getResource(final String resource) {
		return getResource(resource, null);
	}

	/**
	 * Get a resource from the context class loader, the class loader of a particular class, or the system class loader.
	 * 
	 * @param resource the resource to get
	 * @param clazz the calling class
	 * 
	 * @return the URL for the resource
	 */
	public static URL getResource(String resource, final Class<?> clazz) {
		// Strip leading slashes
		while (!resource.isEmpty() && resource.charAt(0) == '/') {
			// ClassLoader resource names take no leading slash, unlike Class.getResource.
			resource = resource.substring(1);
		}
		// Each candidate loader is searched up its parent chain before the next candidate is
		// tried.
		URL resourceUrl = findResource(getContextClassLoaderSafe(), resource);
		if (resourceUrl == null) {
			if (clazz != null) {
				resourceUrl = findResource(getClassClassLoaderSafe(clazz), resource);
			}
			if (resourceUrl == null) {
				resourceUrl = ClassLoader.getSystemResource(resource);
			}
		}
		return resourceUrl;
	}

	/**
	 * Get a resource as a stream.
	 * 
	 * @param resource the resource name
	 * 
	 * @return the stream, or null if the resource is not found
	 */
	public static InputStream getResourceAsStream(final String resource) {
		return getResourceAsStream(resource, null);
	}

	/**
	 * Get a resource as a stream.
	 * 
	 * @param resource the resource name
	 * @param clazz the calling class
	 * 
	 * @return the stream, or null if the resource is not found
	 */
	public static InputStream getResourceAsStream(final String resource, final Class<?> clazz) {
		try {
			URL url = getResource(resource, clazz);
			// The caller owns the returned stream and must close it; open failures surface as
			// RuntimeException.
			return url != null ? url.openStream() : null;
		} catch (IOException e) {
			throw new RuntimeException("Could not open resource " + resource, e);
		}
	}

	private static URL findResource(ClassLoader loader, final String resource) {
		while (loader != null) {
			URL resourceUrl = loader.getResource(resource);
			if (resourceUrl != null) {
				return resourceUrl;
			}
			loader = getParentClassLoaderSafe(loader);
		}
		return null;
	}

	private static ClassLoader getContextClassLoaderSafe() {
		try {
			// Each accessor maps a SecurityException to null so lookups fall through to the next
			// candidate.
			return Thread.currentThread().getContextClassLoader();
		} catch (SecurityException e) {
			return null;
		}
	}

	private static ClassLoader getClassClassLoaderSafe(final Class<?> clazz) {
		try {
			return clazz.getClassLoader();
		} catch (SecurityException e) {
			return null;
		}
	}

	private static ClassLoader getParentClassLoaderSafe(final ClassLoader loader) {
		try {
			return loader.getParent();
		} catch (SecurityException e) {
			return null;
		}
	}

	private static ClassLoader getSystemClassLoaderSafe() {
		try {
			return ClassLoader.getSystemClassLoader();
		} catch (SecurityException e) {
			return null;
		}
	}

	private static void setContextClassLoaderSafe(final ClassLoader loader) {
		// A denied change is ignored, and the current context loader stays as it was.
		try {
			Thread.currentThread().setContextClassLoader(loader);
		} catch (SecurityException e) {
		}
	}

	protected static class InvokerWithClassLoader
		implements InvocationHandler {
		private final ClassLoader _loader;
		private final Object _delegate;

		protected InvokerWithClassLoader(ClassLoader loader, final Object delegate) {
			_loader = loader;
			_delegate = delegate;
		}

		public ClassLoader getClassLoader() {
			return _loader;
		}

		protected Object unwrapProxy(final Object obj) {
			return ClassUtil.unwrapProxy(obj);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args)
			throws Throwable {
			// The delegate runs with _loader as its context loader for the duration of this call
			// only.
			final ClassLoader oldClassLoader = pushContextClassLoader(_loader);
			try {
				return method.invoke(_delegate, args);
			} catch (InvocationTargetException e) {
				// Rethrows the delegate's own exception rather than the reflection wrapper.
				throw e.getCause();
			} finally {
				// Runs on success and on exception, so the caller's loader is always restored.
				restoreContextClassLoader(oldClassLoader);
			}
		}
	}
}
