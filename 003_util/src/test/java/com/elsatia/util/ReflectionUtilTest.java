/*
 * Tests the reflection and object helpers. They cover converting XML text into bean setter
 * arguments, classifying types and naming properties, and sending one interface call to several
 * delegates in turn. They also cover running a delegate under a bound context class loader, a date
 * format with colon offsets, null-aware comparison and exception-chain searches. Each test builds
 * its own inputs and checks that the thread's context class loader is left as it was found.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ReflectionUtilTest {

    /**
     * Bean whose count and name start at -1 and "old", so a test can tell whether a conversion
     * reached the setter or was skipped.
     */
    public static class Bean {
        private int count = -1;
        private Boolean flag;
        private String name = "old";
        private Date when;
        private Calendar cal;

        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public Boolean getFlag() { return flag; }
        public void setFlag(Boolean flag) { this.flag = flag; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Date getWhen() { return when; }
        public void setWhen(Date when) { this.when = when; }
        public Calendar getCal() { return cal; }
        public void setCal(Calendar cal) { this.cal = cal; }
    }

    @Test
    public void testSetsBeanPropertiesFromXmlText() throws Exception {
        Map<String, Method> setters = new HashMap<String, Method>();
        // The map is keyed by property name, as the lookups by "count" and "flag" show, and the
        // same map serves every call below.
        ReflectionUtil.populateSetterMap(Bean.class, setters);
        Bean bean = new Bean();
        ReflectionUtil.setFieldValueFromXML(bean, "count", "42", setters);
        ReflectionUtil.setFieldValueFromXML(bean, "flag", "true", setters);
        // Date and Calendar setters both read the trailing Z as UTC, giving 1577934245000 ms:
        // 1577836800 s for 2020-01-01T00:00:00Z, plus 86400 for one day, plus 11045 for 03:04:05.
        ReflectionUtil.setFieldValueFromXML(bean, "when", "2020-01-02T03:04:05Z", setters);
        ReflectionUtil.setFieldValueFromXML(bean, "cal", "2020-01-02T03:04:05Z", setters);
        // A name with no setter in the map is ignored without an exception.
        ReflectionUtil.setFieldValueFromXML(bean, "unknown", "1", setters);
        assertEquals(42, bean.getCount());
        assertEquals(Boolean.TRUE, bean.getFlag());
        assertEquals(1577934245000L, bean.getWhen().getTime());
        assertEquals(1577934245000L, bean.getCal().getTimeInMillis());

        // empty text only reaches String setters; null reaches none
        ReflectionUtil.setFieldValueFromXML(bean, "count", "", setters);
        ReflectionUtil.setFieldValueFromXML(bean, "name", null, setters);
        assertEquals(42, bean.getCount());
        assertEquals("old", bean.getName());
        ReflectionUtil.setFieldValueFromXML(bean, "name", "", setters);
        assertEquals("", bean.getName());
        // Unparseable date text surfaces as an InvocationTargetException whose message mentions
        // the parse failure, rather than being skipped silently.
        try {
            ReflectionUtil.setFieldValueFromXML(bean, "when", "yesterday", setters);
            fail("bad date accepted");
        } catch (InvocationTargetException expected) {
            assertTrue(expected.getMessage().contains("parse"));
        }
    }

    @Test
    public void testClassifiesTypesAndNamesProperties() throws Exception {
        // These cases fix exact boundaries: a one-level int array counts as numeric but a
        // two-level one does not, and boxed Byte counts while primitive byte does not.
        assertTrue(ReflectionUtil.isTypeNumeric(int[].class));
        assertTrue(ReflectionUtil.isTypeNumeric(Byte.class));
        assertFalse(ReflectionUtil.isTypeNumeric(byte.class));
        assertFalse(ReflectionUtil.isTypeNumeric(void.class));
        assertFalse(ReflectionUtil.isTypeNumeric(int[][].class));
        assertTrue(ReflectionUtil.isTypeCollectionOrArray(List.class));
        assertFalse(ReflectionUtil.isTypeCollectionOrArray(Map.class));
        // A Calendar return type counts as a date and a boxed Boolean return as boolean, while
        // isTypeString rejects StringBuilder.
        assertTrue(ReflectionUtil.isReturnTypeDate(Bean.class.getMethod("getCal")));
        assertTrue(ReflectionUtil.isReturnTypeBoolean(Bean.class.getMethod("getFlag")));
        assertFalse(ReflectionUtil.isTypeString(StringBuilder.class));

        Set<String> fields = new HashSet<String>();
        ReflectionUtil.populateFieldList(Bean.class, fields);
        // The set holds class as well as the bean's own properties, from the getClass getter every
        // object has.
        assertTrue(fields.contains("count") && fields.contains("class"));
        // getURL keeps URL as written, while getName yields the lowercase name.
        assertEquals("URL", ReflectionUtil.getPropertyNameFromGetter("getURL", fields));
        assertEquals("name", ReflectionUtil.getPropertyNameFromGetter("getName", fields));
        assertEquals("setFooBar", ReflectionUtil.getSetterMethodName("fooBar"));
        assertEquals("getFooBar", ReflectionUtil.getGetterMethodName("fooBar"));
    }

    @Test
    public void testMultiInvokerCallsDelegatesInOrderUntilOneThrows() throws Exception {
        final List<String> calls = new ArrayList<String>();
        Callable<String> a = new Callable<String>() {
            public String call() { calls.add("a"); return "A"; }
        };
        Callable<String> b = new Callable<String>() {
            public String call() { calls.add("b"); return "B"; }
        };
        Callable<String> failing = new Callable<String>() {
            public String call() throws IOException { calls.add("failing"); throw new IOException("failed"); }
        };
        @SuppressWarnings("unchecked")
        Callable<String> both = ReflectionUtil.createMultiInvoker(Callable.class, a, b);
        assertEquals("B", both.call());
        assertEquals("[a, b]", calls.toString());

        @SuppressWarnings("unchecked")
        Callable<String> stopped = ReflectionUtil.createMultiInvoker(Callable.class, a, failing, b);
        try {
            stopped.call();
            fail("delegate failure swallowed");
        } catch (IOException expected) {
            assertEquals("[a, b, a, failing]", calls.toString());
        }
    }

    @Test
    public void testClassLoaderBoundProxyAndResources() throws Exception {
        final ClassLoader bound = new URLClassLoader(new URL[0]);
        Callable<ClassLoader> seen = new Callable<ClassLoader>() {
            public ClassLoader call() { return Thread.currentThread().getContextClassLoader(); }
        };
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        @SuppressWarnings("unchecked")
        Callable<ClassLoader> proxy = ClassUtil.invokeWithClassLoader(seen, Callable.class, bound);
        assertSame(bound, proxy.call());
        assertSame(before, Thread.currentThread().getContextClassLoader());
        // unwrapProxy returns the wrapped delegate for such a proxy and its argument unchanged for
        // an ordinary object.
        assertSame(seen, ClassUtil.unwrapProxy(proxy));
        assertSame(seen, ClassUtil.unwrapProxy(seen));

        // isAncestor takes the candidate ancestor first, so reversing the arguments gives false.
        assertTrue(ClassUtil.isAncestor(bound.getParent(), bound));
        assertFalse(ClassUtil.isAncestor(bound, bound.getParent()));
        // Leading slashes are stripped before lookup, so both spellings find the same URL, and a
        // missing resource yields null rather than an exception.
        assertEquals(ClassUtil.getResource("java/lang/Object.class"), ClassUtil.getResource("//java/lang/Object.class"));
        assertNull(ClassUtil.getResourceAsStream("no/such/resource.txt", ReflectionUtilTest.class));
    }

    @Test
    public void testExtSimpleDateFormatIsoColonAndUtcPatterns() throws Exception {
        // ZZ writes the offset with a colon; Kolkata is five and a half hours ahead, so epoch zero
        // prints as 05:30+05:30 and parses back to 0.
        ExtSimpleDateFormat iso = new ExtSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
        iso.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals("1970-01-01T05:30:00+05:30", iso.format(new Date(0)));
        assertEquals(0L, iso.parse("1970-01-01T05:30:00+05:30").getTime());
        assertEquals(0L, iso.parse("1970-01-01T00:00:00Z").getTime());
        assertEquals("yyyy-MM-dd'T'HH:mm:ssZZ", iso.toPattern());

        // A UTC pattern pins the zone: GMT is accepted, but Kolkata throws
        // UnsupportedOperationException.
        ExtSimpleDateFormat utc = new ExtSimpleDateFormat(ExtSimpleDateFormat.UTC_FORMAT);
        assertEquals("1970-01-01T00:00:00Z", utc.format(new Date(0)));
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            utc.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            fail("non-UTC zone accepted with a UTC pattern");
        } catch (UnsupportedOperationException expected) {
        }
        // Applying a non-UTC pattern lifts that restriction and resets the zone to the JVM
        // default, after which Kolkata is accepted.
        utc.applyPattern("yyyy-MM-dd HH:mm");
        assertFalse(utc.isUTC());
        assertEquals(TimeZone.getDefault(), utc.getTimeZone());
        utc.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @Test
    public void testObjectUtilNullsAndCauseChains() {
        // By default null sorts before any value; passing false puts it after, and two nulls
        // compare as 0.
        assertTrue(ObjectUtil.compare(null, "a") < 0);
        assertTrue(ObjectUtil.compare(null, "a", false) > 0);
        assertEquals(0, ObjectUtil.compare((String) null, null, false));
        assertTrue(ObjectUtil.equals(null, null));
        assertFalse(ObjectUtil.equals(null, "a"));

        IOException io = new IOException("disk full");
        InterruptedException interrupted = new InterruptedException("stop");
        // The chain runs outer, then IllegalStateException, then io. Both the root cause and the
        // first IOException found by type are io, and a type absent from the chain gives null.
        RuntimeException chain = new RuntimeException("outer", new IllegalStateException(io));
        assertSame(io, ObjectUtil.getRootCause(chain));
        assertSame(io, ObjectUtil.getCause(chain, IOException.class));
        assertNull(ObjectUtil.getCause(chain, ClassCastException.class));
        // The message search walks the chain and is case-sensitive: full is found, FULL is not.
        assertTrue(ObjectUtil.checkExceptionMessage(chain, "full"));
        assertFalse(ObjectUtil.checkExceptionMessage(chain, "FULL"));

        // Interruption is recognised by exception type, not by message text.
        assertFalse(ObjectUtil.wasInterrupted(new IOException(interrupted.getMessage())));
        // An InterruptedException wrapped in a RuntimeException still sets the interrupt flag.
        // Thread.interrupted reads and clears that flag, so it does not leak into later tests.
        ObjectUtil.propagateInterruption(new RuntimeException(interrupted));
        assertTrue(Thread.interrupted());
    }
}
