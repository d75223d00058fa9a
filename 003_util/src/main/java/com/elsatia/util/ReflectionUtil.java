package com.elsatia.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Static helpers for classifying bean property types, deriving accessor names and setting bean
 * properties from XML text.
 */
public class ReflectionUtil
{
    private static final String GETTER_PREFIX = "get";
    private static final String SETTER_PREFIX = "set";

    /**
     * Tests whether the return type of the given method is a collection or an array type.
     */
    public static boolean isReturnTypeCollectionOrArray(Method m)
    {
        return isTypeCollectionOrArray(m.getReturnType());
    }

    /**
     * Null and primitive types are false, and any array is true whatever its element type.
     * Otherwise only Collection subtypes count, so a Map type is false.
     */
    public static boolean isTypeCollectionOrArray(Class<?> c)
    {
        if (c == null || c.isPrimitive())
        {
            return false;
        }

        if (c.isArray())
        {
            return true;
        }

        return Collection.class.isAssignableFrom(c);
    }

    /**
     * Tests whether the return type of the given method is a numeric type or the element type of an array of numbers.
     */
    public static boolean isReturnTypeNumeric(Method m)
    {
        return isTypeNumeric(m.getReturnType());
    }

    /**
     * Only one array level is unwrapped, so int[] is numeric but int[][] is not. void is
     * primitive, so it must be rejected before the primitive test. Primitive char, byte and
     * boolean are excluded, yet Byte is a Number and passes the last test.
     */
    public static boolean isTypeNumeric(Class<?> c)
    {
        if (c != null && c.isArray())
        {
            c = c.getComponentType();
        }

        if (c == null || c == void.class)
        {
            return false;
        }

        else if (c.isPrimitive() && c != char.class && c != byte.class && c != boolean.class)
        {
            return true;
        }
        else
        {
            return Number.class.isAssignableFrom(c);
        }
    }

    /**
     * Tests whether the return type of the given method is a string type or the element type of an array of strings.
     */
    public static boolean isReturnTypeString(Method m)
    {
        return isTypeString(m.getReturnType());
    }

    /**
     * Exact match only, with one array level unwrapped, so CharSequence or StringBuilder types are
     * false.
     */
    public static boolean isTypeString(Class<?> c)
    {
        if (c != null && c.isArray())
        {
            c = c.getComponentType();
        }
        if (c == null || c != String.class)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Tests whether the return type of the given method is a boolean type or the element type of an array of booleans.
     */
    public static boolean isReturnTypeBoolean(Method m)
    {
        return isTypeBoolean(m.getReturnType());
    }

    public static boolean isTypeBoolean(Class<?> c)
    {
        if (c != null && c.isArray())
        {
            c = c.getComponentType();
        }
        if (c == null || c == void.class)
        {
            return false;
        }
        else if (c == boolean.class || c == Boolean.class)
        {
            return true;
        }
        return false;
    }

    /**
     * Tests whether the return type of the given method is a date type or the element type of an array of dates.
     */
    public static boolean isReturnTypeDate(Method m)
    {
        return isTypeDate(m.getReturnType());
    }

    /**
     * Subclasses of Date or Calendar also match. Primitives, including primitive elements after
     * unwrapping, are false.
     */
    public static boolean isTypeDate(Class<?> c)
    {
        if (c != null && c.isArray())
        {
            c = c.getComponentType();
        }

        if (c == null || c.isPrimitive())
        {
            return false;
        }
        else
        {
            return Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c);
        }
    }

    /**
     * Returns the string representation of the setter method name of a field.
     */
    public static String getSetterMethodName(String fieldName)
    {
        // Only the first character is uppercased, e.g. "fooBar" gives "setFooBar", and an empty
        // name throws StringIndexOutOfBoundsException. The result must match the keys stored by
        // populateSetterMap.
        return SETTER_PREFIX + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    /**
     * Returns the string representation of the getter method name of a field.
     */
    public static String getGetterMethodName(String fieldName)
    {
        return GETTER_PREFIX + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    /**
     * Returns the property name for the given getter name. The name after the getter prefix is returned unchanged if
     * it is in the list of field names or if its second character is uppercase; otherwise its first character is
     * lowercased.
     */
    public static String getPropertyNameFromGetter(String getterName, Set<String> allFieldNames)
    {
        // Precondition: getterName starts with "get", since the first three characters are dropped
        // unchecked. "getURL" gives "URL" and "getName" gives "name". A name of exactly "get"
        // leaves an empty candidate, which throws in the last branch.
        String candidateName = getterName.substring(GETTER_PREFIX.length());
        // A known field name wins over both case rules below.
        if (allFieldNames.contains(candidateName))
        {
            return candidateName;
        }
        else if (candidateName.length() > 1 && candidateName.charAt(1) >= 'A' && candidateName.charAt(1) <= 'Z')
        {
            return candidateName;
        }
        else
        {
            return candidateName.substring(0, 1).toLowerCase() + candidateName.substring(1);
        }
    }

    /**
     * Populates a collection of the field names for a given class using return value of {@link
     * java.beans.Introspector#getBeanInfo(Class)}.
     *
     * @param clazz
     *         - class of the object we want to get the list of field names from
     * @param fieldList
     *         - list of field names to store the field names into
     *
     * @throws java.beans.IntrospectionException
     */
    public static void populateFieldList(Class<?> clazz, Set<String> fieldList) throws IntrospectionException
    {
        // A non-empty set is treated as already filled and left untouched, so the same set can be
        // passed repeatedly as a cache. Introspection also reports the "class" property from
        // getClass().
        if (!CollectionUtil.isEmpty(fieldList))
        {
            return;
        }
        BeanInfo info = Introspector.getBeanInfo(clazz);
        for (PropertyDescriptor property : info.getPropertyDescriptors())  // iterate over each property found by introspection
        {
            fieldList.add(property.getName());
        }

    }

    /**
     * Populates a collection of field getter names for a given class using return value of {@link
     * java.beans.Introspector#getBeanInfo(Class)}.
     *
     * @param clazz
     *         - class of the object we want to get the list of field getters from
     * @param methodList
     *         - list of getter methods
     *
     * @throws java.beans.IntrospectionException
     */
    public static void populateGetterList(Class<?> clazz, Collection<Method> methodList)
            throws IntrospectionException
    {
        // Same fill-once rule as populateFieldList. getClass() is included as the read method of
        // the "class" property, and write-only properties add nothing.
        if (!CollectionUtil.isEmpty(methodList))
        {
            return;
        }
        BeanInfo info = Introspector.getBeanInfo(clazz);
        for (PropertyDescriptor property : info.getPropertyDescriptors())  // iterate over each property found by introspection
        {
            Method getterMethod = property.getReadMethod();
            if (getterMethod != null)
            {
                methodList.add(getterMethod);
            }
        }
    }

    /**
     * @param clazz
     *         - class of the object we want to get the list of setter methods from
     * @param methodMap
     *         - stores the setter methods keyed by the method name
     *
     * @throws java.beans.IntrospectionException
     */
    public static void populateSetterMap(Class<?> clazz, Map<String, Method> methodMap)
            throws IntrospectionException
    {
        // Keyed by method name, which is what setFieldValueFromXML looks up through
        // getSetterMethodName. Read-only properties, including "class", add nothing.
        if (!CollectionUtil.isEmpty(methodMap))
        {
            return;
        }
        BeanInfo info = Introspector.getBeanInfo(clazz);
        for (PropertyDescriptor property : info.getPropertyDescriptors())  // iterate over each property found by introspection
        {
            Method setterMethod = property.getWriteMethod();
            if (setterMethod != null)
            {
                methodMap.put(setterMethod.getName(), setterMethod);
            }
        }
    }

    public static void setFieldValueFromXML(Object obj, String fieldName, String fieldValue,
            Map<String, Method> methodMap) throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException
    {
        // A new format is built per call, so no formatter state is shared between calls.
        DateFormat dateFormat = new ExtSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        setFieldValueFromXML(obj, fieldName, fieldValue, methodMap, dateFormat);
    }

    /**
     * A null value leaves the property unchanged, and a field with no setter in methodMap is
     * ignored. An empty value is skipped for every type except String, which receives it as is.
     * Parameter types not listed below are silently ignored. Malformed numbers throw an unchecked
     * NumberFormatException.
     */
    public static void setFieldValueFromXML(Object obj, String fieldName, String fieldValue,
            Map<String, Method> methodMap, DateFormat dateFormat) throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException
    {
        if (fieldValue == null) //leave the field value null
        {
            return;
        }
        Method m = methodMap.get(getSetterMethodName(fieldName));
        if (m == null)
        {
            return;
        }
        // Setters collected by populateSetterMap take exactly one parameter, so index 0 is the
        // value type.
        Class<?> paramType = m.getParameterTypes()[0];

        if (paramType == int.class || paramType == Integer.class)
        {
            if (!StringUtil.isEmpty(fieldValue))
            {
                // The boxed result is unboxed by invoke when the setter takes a primitive.
                m.invoke(obj, DatatypeConverter.parseInt(fieldValue));
            }
        }
        else if (paramType == short.class || paramType == Short.class)
        {
            if (!StringUtil.isEmpty(fieldValue))
            {
                m.invoke(obj, DatatypeConverter.parseShort(fieldValue));
            }
        }
        else if (paramType == long.class || paramType == Long.class)
        {
            if (!StringUtil.isEmpty(fieldValue))
            {
                m.invoke(obj, DatatypeConverter.parseLong(fieldValue));
            }
        }

        else if (paramType == double.class || paramType == Double.class)
        {
            if (!StringUtil.isEmpty(fieldValue))
            {
                m.invoke(obj, DatatypeConverter.parseDouble(fieldValue));
            }
        }
        else if (paramType == float.class || paramType == Float.class)
        {
            if (!StringUtil.isEmpty(fieldValue))
            {
                m.invoke(obj, DatatypeConverter.parseFloat(fieldValue));
            }
        }
        else if (paramType == boolean.class || paramType == Boolean.class)
        {
            if (!StringUtil.isEmpty(fieldValue))
            {
                m.invoke(obj, DatatypeConverter.parseBoolean(fieldValue));
            }
        }
        else if (paramType == String.class)
        {
            m.invoke(obj, fieldValue);
        }
        else if ((paramType == Calendar.class || paramType == Date.class) && !StringUtil
                .isEmpty(fieldValue))
        {
            // Only exact Calendar or Date parameters get here, so a GregorianCalendar or
            // java.sql.Date parameter is ignored.
            try
            {
                // The IllegalArgumentException catch also covers m.invoke, so an argument mismatch
                // is reported as a date failure. Both failures are wrapped in
                // InvocationTargetException to stay within the declared checked exceptions.
                Date date = dateFormat.parse(fieldValue);
                if (paramType == Calendar.class)
                {
                    // Calendar.getInstance uses the default time zone and locale; only the instant
                    // comes from the parsed date.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    m.invoke(obj, cal);
                }
                else
                {
                    m.invoke(obj, date);
                }
            }
            catch (IllegalArgumentException e)
            {
                throw new InvocationTargetException(e, "Unable to parse date, illegal argument.");
            }
            catch (ParseException e)
            {
                throw new InvocationTargetException(e, "Unable to parse date, parse error.");
            }
        }
    }

    /**
     * Proxy requires klass to be an interface, otherwise newProxyInstance throws
     * IllegalArgumentException. The class loader defaults to the first delegate's.
     */
    public static <C> C createMultiInvoker(Class<C> klass, C... delegates)
    {
        return klass.cast(createMultiInvoker(null, new Class[] {klass}, delegates));
    }

    /**
     * Every call on the returned proxy goes to all delegates in order, as done by
     * MultiInvocationHandler.
     */
    public static Object createMultiInvoker(ClassLoader cl, Class<?>[] classes, Object... delegates)
    {
        if (CollectionUtil.isEmpty(delegates))
        {
            throw new IllegalArgumentException("must provide some delegates");
        }
        if (cl == null)
        {
            cl = delegates[0].getClass().getClassLoader();
        }
        return Proxy.newProxyInstance(cl, classes, new MultiInvocationHandler(delegates));
    }

    /**
     * Calls the method on each delegate in array order and returns the last result. The first
     * delegate to throw stops the rest. equals, hashCode and toString on the proxy also come here,
     * so they too answer from the last delegate.
     */
    private static final class MultiInvocationHandler implements InvocationHandler
    {
        private final Object[] _delegates;

        private MultiInvocationHandler(Object[] delegates)
        {
            _delegates = delegates;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            Object lastResult = null;
            for (Object delegate : _delegates)
            {
                try
                {
                    lastResult = method.invoke(delegate, args);
                }
                catch (InvocationTargetException e)
                {
                    // Unwrapping lets callers see the delegate's own exception. A checked one the
                    // interface does not declare surfaces as UndeclaredThrowableException.
                    throw e.getCause();
                }
            }
            // Void methods return null here.
            return lastResult;
        }
    }
}
