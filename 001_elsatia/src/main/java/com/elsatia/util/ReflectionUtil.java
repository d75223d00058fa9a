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
 * Static helpers that classify reflected types and read and write bean properties by name through
 * the Introspector.
 */
public class ReflectionUtil {

	private static final String GETTER_PREFIX = "get";
	private static final String SETTER_PREFIX = "set";
	
	/**
	 * Returns true if the passed method returns a collection or array type,
	 * false for methods that return void or primitives.
	 * @param method
	 */
	public static boolean isReturnTypeCollectionOrArray(Method method) {
		return isTypeCollectionOrArray(method.getReturnType());
	}
	
	/**
	 * Returns true if the passed type is a collection or array type.
	 */
	public static boolean isTypeCollectionOrArray(Class<?> c) {
		// Arrays of primitives such as int[] are not primitive themselves, so they reach the array
		// check.
		if (c == null || c.isPrimitive()) {
			return false;
		}
		else if (c.isArray()) {
			return true;
		}
		else {
			return Collection.class.isAssignableFrom(c);
		}
	}
	
	/**
	 * Returns true if the passed method returns a numeric type
	 * (or an array of one).
	 * @param method
	 */
	public static boolean isReturnTypeNumeric(Method method) {
		return isTypeNumeric(method.getReturnType());
	}
	
	/**
	 * Returns true if the passed type is a numeric type (or an array of one).
	 * Returns false for void, char, byte and boolean.
	 */
	public static boolean isTypeNumeric(Class<?> c) {
		// c must be non-null. Only one array level is unwrapped, so int[][] is not numeric.
		Class<?> returnType = c.isArray() ? c.getComponentType() : c;
		
		if (returnType == null || returnType == void.class) {
			return false;
		}
		else if (returnType.isPrimitive()) {
			// void is also primitive but is caught above, which leaves int, short, long, float and
			// double.
			return returnType != char.class && returnType != byte.class && returnType != boolean.class;
		}
		else {
			return Number.class.isAssignableFrom(returnType);
		}
	}
	
	
	/**
	 * Returns true if the passed method returns a String type
	 * (or an array of one).
	 * @param method
	 */
	public static boolean isReturnTypeString(Method method) {
		return isTypeString(method.getReturnType());
	}
	
	
	/**
	 * Returns true if the passed type is a String type (or an array of one).
	 */
	public static boolean isTypeString(Class<?> c) {
		Class<?> returnType = c.isArray() ? c.getComponentType() : c;
		
		if (returnType == null || returnType != String.class) {
			return false;
		}
		else{
			return true;
		}
	}
	
	
	/**
	 * Returns true if the passed method returns a boolean type
	 * (or an array of one).
	 * @param method
	 */
	public static boolean isReturnTypeBoolean(Method method) {
		return isTypeBoolean(method.getReturnType());
	}
	
	
	/**
	 * Returns true if the passed type is a boolean type (or an array of one).
	 */
	public static boolean isTypeBoolean(Class<?> c) {
	
		Class<?> returnType = c.isArray() ? c.getComponentType() : c;
		
		if (returnType == null || returnType == void.class) {
			return false;
		}
		else if (returnType != boolean.class && returnType != Boolean.class) {
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Returns true if the passed method returns a date/time type
	 * (or an array of one).
	 * @param method
	 */
	public static boolean isReturnTypeDate(Method method) {
		return isTypeDate(method.getReturnType());
	}
	
	/**
	 * Returns true if the passed type is a date/time type (or an array of one).
	 * Returns false for primitives.
	 */
	public static boolean isTypeDate(Class<?> c) {
	
		Class<?> returnType = c.isArray() ? c.getComponentType() : c;
		
		if (returnType == null || returnType.isPrimitive()) {
			return false;
		}
		else {
			// Subclasses count, e.g. java.sql.Timestamp and GregorianCalendar.
			return Date.class.isAssignableFrom(returnType) || Calendar.class.isAssignableFrom(returnType);
		}
	}
	
	/**
     * Given the passed property name, calculate its corresponding setter method name.
     * @param fieldName
     */
    public static String getSetterMethodName(String fieldName) {
        // fieldName must be non-empty; "name" gives "setName". toUpperCase uses the default
        // locale.
        return SETTER_PREFIX + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }
    
    /**
     * Given the passed property name, calculate its corresponding getter method name.
     * @param fieldName
     */
    public static String getGetterMethodName(String fieldName) {
        return GETTER_PREFIX + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }
	
	/**
	 * Derive the property name for method known to be a getter
	 * for a property method with no params and return type other than void.
	 * @param getterName The name of the getter method
	 * @param allFieldNames All fields names for the class (used for special cases).
	 */
	public static String getPropertyNameFromGetter(String getterName, Set<String> allFieldNames) {
		// Only the "get" prefix is handled. The first three characters are dropped without
		// checking, and a bare "get" throws StringIndexOutOfBoundsException below.
		String candidateName = getterName.substring(GETTER_PREFIX.length());
		if (allFieldNames.contains(candidateName)) {
			return candidateName;
		}
		// As in the JavaBeans rule, a second capital keeps the name as is: "getURL" gives "URL".
		// "getName" gives "name" unless "Name" is itself a field.
		if (candidateName.length() > 1 && candidateName.charAt(1) >= 'A' && candidateName.charAt(1) <= 'Z') {
			return candidateName;
		}
		return candidateName.substring(0, 1).toLowerCase() + candidateName.substring(1);

	}
	
	/**
	 * Fills fieldList with the Introspector's property names, including "class" from getClass. A
	 * non-empty set is left untouched, so it can serve as a per-class cache.
	 */
	public static void populateFieldList(Class<?> clazz, Set<String> fieldList) throws IntrospectionException
	{
		if (!CollectionUtil.isEmpty(fieldList))
			return;
		
		BeanInfo info = Introspector.getBeanInfo(clazz);
		PropertyDescriptor[] propDescriptors = info.getPropertyDescriptors();
		for (PropertyDescriptor prop : propDescriptors)
		{
			fieldList.add(prop.getName());
		}
	}
	
	/**
	 * Adds every property read method, getClass included; properties with only a setter are left
	 * out. A non-empty collection is left untouched.
	 */
	public static void populateGetterList(Class<?> clazz, Collection<Method> methodList) throws IntrospectionException
	{
		if (!CollectionUtil.isEmpty(methodList))
			return;
		
		BeanInfo info = Introspector.getBeanInfo(clazz);
		PropertyDescriptor[] propDescriptors = info.getPropertyDescriptors();
		for (PropertyDescriptor prop : propDescriptors)
		{
			Method getterMethod = prop.getReadMethod();
			if (getterMethod != null)
				methodList.add(getterMethod);
		}
	}
	
	/**
	 * Keys are setter names such as "setName", matching what getSetterMethodName builds from
	 * "name". Read-only properties are left out, and a non-empty map is left untouched.
	 */
	public static void populateSetterMap(Class<?> clazz, Map<String, Method> methodMap) throws IntrospectionException
	{
		if (!CollectionUtil.isEmpty(methodMap))
			return;
		
		BeanInfo info = Introspector.getBeanInfo(clazz);
		PropertyDescriptor[] propDescriptors = info.getPropertyDescriptors();
		for (PropertyDescriptor prop : propDescriptors)
		{
			Method setterMethod = prop.getWriteMethod();
			if (setterMethod != null)
				methodMap.put(setterMethod.getName(), setterMethod);
		}
	}
	
	public static void setFieldValueFromXML(Object obj, String fieldName, String fieldValue, Map<String, Method> methodMap) 
	throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The quoted Z is matched as literal text, not read as a zone, e.g.
		// "2010-05-01T12:00:00Z". A new format per call keeps it unshared between threads.
		DateFormat dateFormat = new ExtSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		setFieldValueFromXML(obj, fieldName, fieldValue, methodMap, dateFormat);
	}
	
	public static void setFieldValueFromXML(Object obj, String fieldName, String fieldValue, Map<String, Method> methodMap, DateFormat dateFormat) 
		throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InvocationTargetException 
	{
		// A null value is skipped silently, as is a field with no matching setter. Any parameter
		// type not listed below, such as BigDecimal or an enum, is also skipped.
		if (fieldValue == null)
			return;
		
		Method setterMethod = methodMap.get(getSetterMethodName(fieldName));
		if (setterMethod == null)
			return;
		
		// Bean write methods take exactly one parameter, so index 0 is its type.
		Class<?> fieldClass = setterMethod.getParameterTypes()[0];  //Get the class of the first parameter.
	
		//There are three cases here: numeric types and boolean are handled by the JDK, string type is trivial
		//while Date type has to be parsed.
		
		//Numeric types first...
		if (fieldClass == int.class || fieldClass == Integer.class)
		{
			// An empty value leaves numeric and boolean fields unchanged; only String fields are
			// set to "".
			if (!StringUtil.isEmpty(fieldValue))
			{
				// Parsing follows XML Schema lexical rules, so "12.5" for an int field throws
				// NumberFormatException. That exception is not wrapped and propagates unchecked.
				int value = DatatypeConverter.parseInt(fieldValue);
				// The primitive value is boxed for invoke, which accepts it for both the primitive
				// and the wrapper parameter.
				setterMethod.invoke(obj, value);
			}
		}
		else if (fieldClass ==  short.class || fieldClass ==  Short.class)
		{
			if (!StringUtil.isEmpty(fieldValue))
			{
				short value = DatatypeConverter.parseShort(fieldValue);
				setterMethod.invoke(obj, value);
			}
		}
		else if (fieldClass == long.class || fieldClass == Long.class)
		{
			if (!StringUtil.isEmpty(fieldValue))
			{
				long value = DatatypeConverter.parseLong(fieldValue);
				setterMethod.invoke(obj, value);
			}
		}
		else if (fieldClass == double.class || fieldClass == Double.class)
		{
			if (!StringUtil.isEmpty(fieldValue))
			{
				double value = DatatypeConverter.parseDouble(fieldValue);
				setterMethod.invoke(obj, value);
			}
		}
		else if (fieldClass == float.class || fieldClass == Float.class)
		{
			if (!StringUtil.isEmpty(fieldValue))
			{
				float value = DatatypeConverter.parseFloat(fieldValue);
				setterMethod.invoke(obj, value);
			}
		}
		else if (fieldClass == boolean.class || fieldClass == Boolean.class)	//Handle booleans...
		{
			if (!StringUtil.isEmpty(fieldValue))
			{
				boolean boolValue = DatatypeConverter.parseBoolean(fieldValue);
				setterMethod.invoke(obj, boolValue);
			}
		}
		else if (fieldClass == String.class)		//Next, the trivial case of string handling.
		{
			setterMethod.invoke(obj, fieldValue);
		}
		else if (fieldClass == Calendar.class || fieldClass == Date.class)   //Handle date fields - field could either be calendar or date field.
		{
			if (StringUtil.isEmpty(fieldValue))
				return;
						
			try
			{
				Date date = dateFormat.parse(fieldValue);
				if (fieldClass == Calendar.class) {
					// Calendar.getInstance uses the default time zone and locale.
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					setterMethod.invoke(obj, cal);
				} else {
					setterMethod.invoke(obj, date);
				}
			}
			catch (IllegalArgumentException iae)
			{
				// This catch also covers IllegalArgumentException thrown by the setter invocation
				// itself, which is then reported as a date parse failure. The original exception
				// stays as the cause.
				throw new InvocationTargetException(iae, "Unable to parse date, illegal argument.");
			}
			catch (ParseException pe)
			{
				throw new InvocationTargetException(pe, "Unable to parse date, parse error.");
			}
		}
	}
	
	/**
	 * Create a proxy object for the given class that delegates each
	 * method invocation to a set of (1 or more) delegate objects.
	 * @param klass
	 * @param delegates
	 */
	public static <C> C createMultiInvoker(Class<C> klass, C... delegates) {
		// klass must be an interface, since Proxy only implements interfaces.
		return klass.cast(createMultiInvoker(null, new Class[]{klass}, delegates));
	}
	
	/**
	 * Create a proxy object for the given classes that delegates each
	 * method invocation to a set of (1 or more) delegate objects.
	 * Values are returned from only the last method invocation.
	 * @param cl
	 * @param classes
	 * @param delegates
	 */
	
	public static Object createMultiInvoker(ClassLoader cl, Class<?>[] classes, Object... delegates) {
		
		if (CollectionUtil.isEmpty(delegates)) {
			throw new IllegalArgumentException("must provide some delegates");
		}
		
		if (cl == null) {
			// The first delegate's loader must be able to see every interface in classes.
			cl = delegates[0].getClass().getClassLoader();
		}
		
		return Proxy.newProxyInstance(cl, classes,
				new MultiInvocationHandler(delegates));
		
	}
	
	private final static class MultiInvocationHandler implements InvocationHandler {

		private MultiInvocationHandler(Object[] delegates) {
			// The array is kept as given, not copied.
			_delegates = delegates;
		}
		
		@Override
		public Object invoke(@SuppressWarnings("unused") Object proxy, Method method, Object[] args) throws Throwable {
			Object result = null;
			// Delegates run in array order with the same arguments. The first one that throws
			// stops the rest, and only the last delegate's return value is passed back. Calls to
			// equals, hashCode and toString on the proxy fan out the same way.
			for (Object delegate : _delegates) {
				try {
					result = method.invoke(delegate, args);
				} catch (InvocationTargetException e) {
					// Unwrapping makes the proxy throw the delegate's own exception rather than
					// the reflective wrapper.
					throw e.getCause();
				}
			}
			return result;
		}
		
		private final Object[] _delegates;
	}

}
