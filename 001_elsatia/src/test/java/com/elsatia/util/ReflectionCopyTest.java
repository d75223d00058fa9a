/*
 * Checks the bean helpers of ReflectionUtil, which map property names to setters and convert XML
 * text to each setter's parameter type, and its proxy that sends one call to several targets. Also
 * checks ClassUtil's class-loader helpers. These cover ancestry checks, a proxy that runs calls
 * under a given context loader and then restores the previous one, and unwrapping that proxy. They
 * also cover resource lookup through whichever context loader is current.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reflection through 001's own ReflectionUtil and ClassUtil. */
public class ReflectionCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The setters cover a primitive int, a Boolean wrapper feeding a boolean field, a String, a
	 * Date and a Calendar; getURL provides an all-capitals property name.
	 */
	public static class Bean {
		int n = -1;
		boolean b;
		String s;
		Date d;
		Calendar c;

		public void setN(int n) { this.n = n; }
		public void setB(Boolean b) { this.b = b; }
		public void setS(String s) { this.s = s; }
		public void setD(Date d) { this.d = d; }
		public void setC(Calendar c) { this.c = c; }
		public String getURL() { return null; }
	}

	@Test
	public void testBeanFieldsSetFromXmlText() throws Exception {
		Map<String, Method> setters = new HashMap<String, Method>();
		ReflectionUtil.populateSetterMap(Bean.class, setters);
		Bean bean = new Bean();
		// Empty text for the int property leaves the field at its -1 default, while empty text for
		// the String property stores an empty string.
		ReflectionUtil.setFieldValueFromXML(bean, "n", "", setters);
		assertEquals(-1, bean.n);
		ReflectionUtil.setFieldValueFromXML(bean, "n", "42", setters);
		ReflectionUtil.setFieldValueFromXML(bean, "b", "true", setters);
		ReflectionUtil.setFieldValueFromXML(bean, "s", "", setters);
		// The same ISO 8601 text becomes a Date and a Calendar for the same instant, as the later
		// equality shows.
		ReflectionUtil.setFieldValueFromXML(bean, "d", "2010-05-01T12:00:00Z", setters);
		ReflectionUtil.setFieldValueFromXML(bean, "c", "2010-05-01T12:00:00Z", setters);
		// A name with no setter is ignored and raises no error.
		ReflectionUtil.setFieldValueFromXML(bean, "missing", "1", setters);
		assertEquals(42, bean.n);
		assertTrue(bean.b);
		assertEquals("", bean.s);
		assertEquals(bean.d, bean.c.getTime());
		try {
			// An unparseable date comes back as InvocationTargetException carrying the parser's
			// message.
			ReflectionUtil.setFieldValueFromXML(bean, "d", "yesterday", setters);
			fail();
		} catch (InvocationTargetException expected) {
			assertEquals("Unable to parse date, parse error.", expected.getMessage());
		}

		Set<String> fields = new HashSet<String>();
		ReflectionUtil.populateFieldList(Bean.class, fields);
		// An all-capitals suffix stays URL, while getName becomes name with a lowercase first
		// letter; neither is a field of Bean.
		assertEquals("URL", ReflectionUtil.getPropertyNameFromGetter("getURL", fields));
		assertEquals("name", ReflectionUtil.getPropertyNameFromGetter("getName", fields));
		// Arrays of a numeric type count as numeric, but byte alone does not.
		assertTrue(ReflectionUtil.isTypeNumeric(int[].class) && !ReflectionUtil.isTypeNumeric(byte.class));
		assertTrue(ReflectionUtil.isTypeDate(java.sql.Timestamp.class) && ReflectionUtil.isTypeCollectionOrArray(ArrayList.class));
	}

	@Test
	public void testProxiesFanOutAndSwitchLoaders() throws Exception {
		final List<String> calls = new ArrayList<String>();
		Callable<String> first = new Callable<String>() {
			@Override
			public String call() {
				calls.add("first");
				return "first";
			}
		};
		Callable<String> failing = new Callable<String>() {
			@Override
			public String call() throws IOException {
				throw new IOException("boom");
			}
		};
		@SuppressWarnings("unchecked")
		Callable<String> both = ReflectionUtil.createMultiInvoker(Callable.class, first, first);
		assertEquals("first", both.call());
		assertEquals(2, calls.size());
		try {
			@SuppressWarnings("unchecked")
			Callable<String> broken = ReflectionUtil.createMultiInvoker(Callable.class, first, failing);
			broken.call();
			fail();
		} catch (IOException expected) {
			assertEquals(3, calls.size());
		}

		File dir = tmp.newFolder("res");
		Files.write(new File(dir, "hello.txt").toPath(), "hi".getBytes("UTF-8"));
		// child loads from the temp root and delegates to the test's loader, which makes the
		// test's loader its ancestor and not the other way round.
		ClassLoader child = new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}, getClass().getClassLoader());
		assertTrue(ClassUtil.isAncestor(getClass().getClassLoader(), child));
		assertFalse(ClassUtil.isAncestor(child, getClass().getClassLoader()));

		Callable<ClassLoader> context = new Callable<ClassLoader>() {
			@Override
			public ClassLoader call() {
				return ClassUtil.getContextClassLoader();
			}
		};
		@SuppressWarnings("unchecked")
		Callable<ClassLoader> proxy = ClassUtil.invokeWithClassLoader(context, Callable.class, child);
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		// Inside the call the context loader is child, and afterwards the thread has its previous
		// loader again.
		assertSame(child, proxy.call());
		assertSame(before, Thread.currentThread().getContextClassLoader());
		// unwrapProxy gives back the exact target that was wrapped.
		assertSame(context, ClassUtil.unwrapProxy(proxy));

		// The temp root is not visible to the current context loader, so the lookup finds nothing.
		assertEquals(null, ClassUtil.getResource("res/hello.txt"));
		ClassLoader old = ClassUtil.pushContextClassLoader(child);
		try {
			// Leading slashes are accepted, and the lookup goes through child, the context loader
			// pushed just before.
			assertEquals("hi", StreamUtil.toString(ClassUtil.getResourceAsStream("//res/hello.txt"), "UTF-8"));
		} finally {
			// Restoring in finally keeps child from staying as the thread's context loader for
			// later tests.
			ClassUtil.restoreContextClassLoader(old);
		}
	}
}
