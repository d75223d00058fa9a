package com.elsatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utilities for working with properties.
 * 
 * @see Properties
 */
public class PropertyUtil {

	private static final String LIST_SIZE_SUFFIX = ".size";
	private static final char KEY_PART_SEP = '.';
	
	private PropertyUtil() {}

	/**
	 * Load properties from a file.
	 * 
	 * @param propsFile
	 *            the properties file
	 * @return the loaded properties
	 * @throws IOException
	 *             in case of IO errors
	 */
	public static Properties load( File propsFile ) throws IOException {
		return load(propsFile, new Properties());
	}

	/**
	 * Load properties from a URL.
	 * 
	 * @param url
	 *            the URL
	 * @return the loaded properties
	 * @throws IOException
	 *             in case of IO errors
	 */
	public static Properties load( URL url ) throws IOException, URISyntaxException {
		return load(url, new Properties());
	}

	/**
	 * Load properties from an input stream. The stream is closed afterwards.
	 * 
	 * @param is
	 *            the input stream
	 * @return the loaded properties
	 * @throws IOException
	 *             in case of IO errors
	 */
	public static Properties load( InputStream is ) throws IOException {
		return load(is, new Properties());
	}

	/**
	 * Load properties from a class loader resource.
	 * @param resourceName
	 *            the resource name
	 * @return the loaded properties
	 * @throws IOException
	 *             in case of IO errors or the resource cannot be loaded
	 */
	public static Properties load( String resourceName ) throws IOException {
		InputStream resource = ClassUtil.getResourceAsStream(resourceName);
		// A null stream means the resource was not found, and this is reported as an IOException.
		if (resource != null) {
			return load(resource);
		}
		throw new IOException("resource not available: " + resourceName);
	}

	/**
	 * Load properties from a file.
	 * 
	 * @param propsFile
	 *            the properties file
	 * @param props
	 *            the properties to load into
	 * @return the properties instance passed in; it is returned to allow chained or nested method calls
	 * @throws IOException
	 *             in case of IO errors
	 */
	public static Properties load( File propsFile, Properties props ) throws IOException {
		return load(new FileInputStream(propsFile), props);
	}

	/**
	 * Load properties from a URL.
	 * 
	 * @param url
	 *            the URL
	 * @param props
	 *            the properties to load into
	 * @return the properties instance passed in; it is returned to allow chained or nested method calls
	 * @throws IOException
	 *             in case of IO errors
	 */
	public static Properties load( URL url, Properties props ) throws IOException, URISyntaxException {
		return load(url.openStream(), props);
	}

	/**
	 * Load properties from an input stream. The stream is closed afterwards.
	 * 
	 * @param is
	 *            the input stream
	 * @param props
	 *            the properties to load into
	 * @return the properties instance passed in; it is returned to allow chained or nested method calls
	 * @throws IOException
	 *             in case of IO errors
	 */
	public static Properties load( InputStream is, Properties props ) throws IOException {
		try {
			props.load(is);
			return props;
		} finally {
			// Runs on success and failure alike. Every load overload therefore closes the stream
			// it opened or was given, including the FileInputStream and the URL stream.
			IOUtil.closeQuietly(is);
		}
	}
	
	/**
	 * Convenience method for storing properties. Equivalent to <code>store(propsFile, props, false)</code>.
	 * 
	 * @param propsFile
	 *            the destination properties file
	 * @param props
	 *            the properties to store
	 * @throws IOException
	 *             in case of IO errors
	 */
	public static void store( File propsFile, Properties props ) throws IOException {
		store(propsFile, props, false);
	}
	
	/**
	 * Stores properties. Does the same as {@link Properties#store(OutputStream, String)} with
	 * opening and closing the file.
	 * 
	 * @param propsFile
	 *            the destination properties file
	 * @param props
	 *            the properties to store
	 * @param doSync 
	 * 		      <code>true</code> when sync shall be performed
	 * @throws IOException
	 *             in case of IO errors
	 */
	public static void store(File propsFile, Properties props, boolean doSync) throws IOException {
		store(propsFile, props, null, doSync);
	}

	/**
	 * Stores properties. Does the same as {@link Properties#store(OutputStream, String)} with
	 * opening and closing the file.
	 * 
	 * @param propsFile
	 *            the destination properties file
	 * @param props
	 *            the properties to store
	 * @param comment
	 *            may be null
	 */
	public static void store( File propsFile, Properties props, String comment ) throws IOException {
		store(propsFile, props, comment, false);
	}
	
	/**
	 * Stores properties. Does the same as {@link Properties#store(OutputStream, String)} with
	 * opening and closing the file.
	 * 
	 * @param propsFile
	 *            the destination properties file
	 * @param props
	 *            the properties to store
	 * @param comment
	 *            may be null
	 * @param doSync 
	 * 		      <code>true</code> when sync shall be performed
	 */
	public static void store( File propsFile, Properties props, String comment, boolean doSync ) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = doSync ? new SyncFileOutputStream(propsFile) : new FileOutputStream(propsFile);
			orderedProperties(props).store(fos, comment);
			// Closed here so that a failure on close reaches the caller; the finally only matters
			// after an earlier exception.
			fos.close();
		} finally {
			IOUtil.closeQuietly(fos);
		}
	}
	
	/**
	 * Same as {@link #storeAtomic(File, Properties, String)} with <code>comment==null</code>
	 */
	public static void storeAtomic( File propsFile, Properties props ) throws IOException {
		storeAtomic(propsFile, props, null, false);
	}

	
	/**
	 * Same as {@link #storeAtomic(File, Properties, String, boolean)} with <code>doSync==false</code>
	 */
	public static void storeAtomic( File propsFile, Properties props, String comment ) throws IOException {
		storeAtomic(propsFile, props, comment, false);
	}
	
	/**
	 * Stores properties atomically, i.e. ensures that the given file is either untouched or replaced completely with
	 * the new properties.
	 * 
	 * @param propsFile
	 *            the destination properties file
	 * @param props
	 *            the properties to store
	 * @param comment
	 *            may be null
	 * @param doSync 
	 * 		      <code>true</code> when sync shall be performed       
	 * @see #store(File, Properties)
	 */
	public static void storeAtomic( File propsFile, Properties props, String comment, boolean doSync ) throws IOException {
		AtomicFileOutputStream fos = null;
		try {
			fos = new AtomicFileOutputStream(propsFile, doSync);
			orderedProperties(props).store(fos, comment);
			// Reached only after store succeeded; if store throws, the finally closes the stream
			// without closeComplete.
			fos.closeComplete();
		} finally {
			IOUtil.closeQuietly(fos);
		}
	}
	
	/**
	 * A functional wrapper for {@link Properties#getProperty(String)} where the value is converted to a
	 * boolean value.
	 * 
	 * @param props
	 *            the properties to read (never null)
	 * @param key
	 *            the key
	 * @return the property value converted to a Boolean
	 */
	public static Boolean getBooleanProperty( Properties props, String key ) {
		return NumberUtil.toBoolean(props.getProperty(key));
	}
	
	/**
	 * Same as {@link #getBooleanProperty(Properties, String)} but with a default in case the property is not set.
	 */
	public static boolean getBooleanProperty( Properties props, String key, boolean defaultValue ) {
		return NumberUtil.toBoolean(props.getProperty(key), defaultValue);
	}

	/**
	 * A functional wrapper for {@link Properties#getProperty(String)} where the value is converted to the specified
	 * numeric value.
	 * 
	 * @param props
	 *            the properties to read (never null)
	 * @param key
	 *            the key
	 * @return the property value converted to a Long, or null if the property is not set
	 * @throws NumberFormatException
	 *             when the property value is invalid
	 */
	public static Long getLongProperty( Properties props, String key ) throws NumberFormatException {
		return NumberUtil.toLong(props.getProperty(key));
	}
	
	/**
	 * Same as {@link #getLongProperty(Properties, String)} but with a default in case the property is not set.
	 */
	public static long getLongProperty( Properties props, String key, long defaultValue ) {
		return NumberUtil.toLong(props.getProperty(key), defaultValue);
	}
	
	/**
	 * A functional wrapper for {@link Properties#getProperty(String)} where the value is converted to the specified
	 * numeric value.
	 * 
	 * @param props
	 *            the properties to read (never null)
	 * @param key
	 *            the key
	 * @return the property value converted to a Double, or null if the property is not set
	 * @throws NumberFormatException
	 *             when the property value is invalid
	 */
	public static Double getDoubleProperty( Properties props, String key ) throws NumberFormatException {
		return NumberUtil.toDouble(props.getProperty(key));
	}
	
	/**
	 * Same as {@link #getDoubleProperty(Properties, String)} but with a default in case the property is not set.
	 */
	public static double getDoubleProperty( Properties props, String key, double defaultValue ) {
		return NumberUtil.toDouble(props.getProperty(key), defaultValue);
	}
	
	/**
	 * A functional wrapper for {@link Properties#getProperty(String)} where the value is converted to the specified
	 * enum type.
	 * 
	 * @param enumClazz
	 *            the class of the enum type
	 * @param props
	 *            the properties to read (never null)
	 * @param key
	 *            the key
	 * @return the property value converted to the specified enum type, or null if the property is not set
	 * @throws IllegalArgumentException
	 *             when the property value is invalid
	 */
	public static <E extends Enum<E>> E getEnumProperty( Class<E> enumClazz, Properties props, String key )
			throws IllegalArgumentException {
		return NumberUtil.toEnum(enumClazz, props.getProperty(key));
	}

	/**
	 * Same as {@link #getEnumProperty(Class, Properties, String)} but with a default in case the property is not set.
	 */
	public static <E extends Enum<E>> E getEnumProperty( Class<E> enumClazz, Properties props, String key, E defaultValue ) {
		return NumberUtil.toEnum(enumClazz, props.getProperty(key), defaultValue);
	}

	/**
	 * Sets a property on <code>props</code>. If <code>value</code> is an enum, {@link Enum#name()} is used to generate
	 * the property value. If the resulting property value is blank or <code>null</code>, the property is removed.
	 * 
	 * @param props
	 *            the properties where to set the property
	 * @param key
	 *            the property key (never null)
	 * @param value
	 *            the value object; null or blank values remove the property
	 * @return the previous value of the property, if any, or null if the property was not set
	 * 
	 * @see Properties#setProperty(String, String)
	 */
	public static Object setProperty( Properties props, String key, Object value ) {
		if (value != null) {
			// Enums store name(), not toString(), which an enum may override.
			String strValue = value instanceof Enum ? ((Enum<?>)value).name() : value.toString();
			if (!StringUtil.isBlank(strValue)) {
				return props.setProperty(key, strValue);
			}
		}
		// Null and blank values end here; returns the removed value, or null if the key was
		// absent.
		return props.remove(key);
	}
	
	/**
	 * Returns a list of string values associated with the property prefix <code>key</code>. The list values are
	 * determined by checking the value of the property <code>&lt;key>.size</code> and then fetching the item properties
	 * named <code>&lt;key>.&lt;index></code>.
	 * 
	 * @param props
	 *            the properties to read (never null)
	 * @param key
	 *            the list property key prefix; cannot be null
	 * @return list of values associated with the given property prefix
	 */
	public static List<String> getListProperty( Properties props, String key ) {
		String sizeProp = getListPropertySizeName(key);

		// get the number of list values
		int numValues = NumberUtil.toInteger(props.getProperty(sizeProp), 0);
		// Zero or negative sizes return an immutable empty list.
		if (numValues <= 0) {
			return Collections.emptyList();
		}
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < numValues; ++i) {
			String indProp = key + KEY_PART_SEP + i;
			// Missing items appear as null at their index, so the list always has numValues
			// elements. Example: key "a" with "a.size=2" reads "a.0" and "a.1".
			values.add(props.getProperty(indProp));
		}
		return values;
	}

	/**
	 * Sets property values of a list property. A null list is treated as an empty list.
	 * 
	 * @param props
	 *            the properties to set to; cannot be null
	 * @param key
	 *            the property key
	 * @param values
	 *            the new list values; may be null
	 * 
	 * @see #getListProperty(Properties, String)
	 */
	public static void setListProperty( Properties props, String key, Collection<?> values ) {
		if (values == null) {
			values = Collections.emptyList();
		}
		// The size counts every element. Null or blank elements remove their index property
		// through setProperty, so getListProperty returns null in those slots.
		props.setProperty(getListPropertySizeName(key), String.valueOf(values.size()));
		int i = 0;
		for (Object value : values) {
			String indProp = key + KEY_PART_SEP + i++;
			setProperty(props, indProp, value);
		}
	}
	
	/**
	 * Sets the given properties to the props under the given prefix. 
	 * <br>
	 * This assumes the use of a special list size property prefix.size; if it is already present, all other
	 * properties starting with prefix will be removed.
	 * Those of the given properties will be set to prefix.index.&lt;original key&gt; where index starts with 0.
	 * @param props the properties to set the list properties on
	 * @param prefix the name of the list properties to set (cannot be empty)
	 * @param values the list of values.
	 * @throws NullPointerException when prefix is empty or null
	 */
	public static void setListProperties(Properties props, String prefix, Collection<Properties> values) {
		if( StringUtil.isEmpty(prefix)) {
			throw new NullPointerException("prefix cannot be null or empty.");
		}
		String sizeProp = getListPropertySizeName(prefix);
		// Old entries are cleared only when a size property already exists.
		if(props.getProperty(sizeProp)!=null) {
			// stringPropertyNames returns a set not backed by props, so removing entries inside
			// this loop is allowed.
			for (String old : props.stringPropertyNames()) {
				if(old.startsWith(prefix)) {
					props.remove(old);
				}
			}
		}
		int index = 0;
		props.setProperty(sizeProp,String.valueOf(values.size()));
		for (Properties properties : values) {
			for (Map.Entry<String,String> e : PropertyUtil.entries(properties)) {
				String keyName = listPropertyKey(prefix, e.getKey(), index);
				String value = e.getValue();
				// Properties rejects null values, so they are skipped.
				if (null != value) {
					props.setProperty(keyName,value);
				}
			}
			index++;
		}
	}
	
	/**
	 * Gets lists of properties from the given props list in the format 
	 * prefix.index.key1=value1,...
	 * <br>
	 * where index starts with 0 and the list size is stored as a property under 'prefix.size'
	 * @param props the properties from which the lists should be extracted
	 * @param prefix the prefix name for the list e.g. prefix.0.key1, prefix.0.key2
	 * @param keys the keys to extract
	 * @return the list with an entry for each instance
	 */
	public static List<Properties> getListProperties(Properties props, String prefix, String[] keys) {
		return getListProperties( props,prefix,keys,null);
	}
	
	/**
	 * Gets lists of properties from the given props list in the format 
	 * prefix.index.key1=value1,...
	 * <br>
	 * where index starts with 0 and the list size is stored as a property under 'prefix.size'
	 * @param props the properties from which the lists should be extracted
	 * @param prefix the prefix name for the list e.g. prefix.0.key1, prefix.0.key2
	 * @param keys the keys to extract
	 * @param listKeys keys whose nested properties (prefix.index.listKey.*) are extracted as well; may be null
	 * @return the list with an entry for each instance
	 */
	public static List<Properties> getListProperties(Properties props, String prefix, String[] keys,String[] listKeys) {
		int propCount = NumberUtil.toInteger(props.getProperty(getListPropertySizeName(prefix)),0);
		ArrayList<Properties> results = new ArrayList<Properties>(propCount);
		for(int index=0;index<propCount;index++) {
			Properties properties = new Properties();
			for(String key:keys) {
				String indexedKey = listPropertyKey( prefix, key, index );
				String value = props.getProperty(indexedKey);
				// Keys absent at this index are left out of that item, not set.
				if(null != value ){
					properties.setProperty(key,value);
				}
			}
			if (!CollectionUtil.isEmpty(listKeys)) {
				for (String listKey : listKeys) {
					String indexedKeyPrefix = listPropertyKey(prefix, listKey, index) + KEY_PART_SEP;
					// Scans every property name for each list key and each index.
					for (String propName : props.stringPropertyNames()) {
						if (propName.startsWith(indexedKeyPrefix)) {
							String value = props.getProperty(propName);
							if (value != null) {
								// Keeps the list key and everything after it, dropping only
								// "prefix.index.". Example: prefix "conn", list key "opts" and
								// index 0 give indexedKeyPrefix "conn.0.opts." (12 chars); 12 - 4
								// - 1 = 7, so "conn.0.opts.a" becomes "opts.a".
								String finalListKey = propName.substring(indexedKeyPrefix.length() - listKey.length() - 1);
								properties.setProperty(finalListKey, value);
							}
						}
					}
				}
			}
			results.add(properties);
		}
		return results;
	}
	
	/**
	 * Gets the name of the special list size property for the given list name.
	 * @param prefix the list name to get the size property for.
	 * @return the list size property name to set.
	 */
	public static String getListPropertySizeName(String prefix) {
		return prefix+LIST_SIZE_SUFFIX;
	}
	
	/**
	 * Returns a shallow copy of the given properties object.
	 * 
	 * @param props
	 *            the properties to copy
	 * @return shallow copy of the given properties; this is never the same instance as the passed-in argument and will
	 *         contain copies of all key-value pairs
	 */
	public static Properties copy(Properties props ) {
		return copy(props, new Properties());
	}
	
	/**
	 * Copies the entries from one Properties to another.
	 * 
	 * @param srcProps
	 *            the source properties
	 * @param destProps
	 *            the destination properties
	 * @return the destination properties
	 */
	public static Properties copy(Properties srcProps, Properties destProps ) {
		if (srcProps != null) {
			// Names come from stringPropertyNames, so the source's defaults are flattened into
			// destProps and non-String keys or values are left out. A null source leaves destProps
			// unchanged.
			for (Map.Entry<String,String> e : entries(srcProps)) {
				destProps.setProperty(e.getKey(), e.getValue());
			}
		}
		return destProps;
	}
	
	/**
	 * Similar to {@link java.util.Properties#entrySet()} except that the keys are a snapshot and
	 * {@link java.util.Map.Entry#setValue(Object)} and {@link Iterator#remove()} write through to the properties.
	 * @param props The properties to return the entries of.
	 * @return the entries as an iterable; empty if props is null.
	 */
	public static Iterable<Map.Entry<String, String>> entries( final Properties props ) {
		if (props == null) {
			return Collections.emptyList();
		}
		return CollectionUtil.toIterable(new Iterator<Map.Entry<String, String>>() {
			// Snapshot of the String-keyed names, including names found only in defaults; later
			// changes to props do not alter which keys are visited.
			private final Iterator<String> _keyIter = props.stringPropertyNames().iterator();
			private String _lastKey;
			
			@Override
			public boolean hasNext() {
				return _keyIter.hasNext();
			}

			@Override
			public Map.Entry<String, String> next() {
				_lastKey = _keyIter.next();
				// The value is read at next(), not when the key snapshot was taken, so it is null
				// if the key was removed in between. setValue writes to props before updating this
				// entry.
				return new AbstractMap.SimpleEntry<String, String>(_lastKey, props.getProperty(_lastKey)) {
					private static final long serialVersionUID = 0;
					
					@Override
					public String setValue(String newValue) {
						props.setProperty(getKey(), newValue);
						return super.setValue(newValue);
					}
				};
			}

			@Override
			public void remove() {
				// remove() before next() throws, because _lastKey starts null. _lastKey is cleared
				// after a removal, so a second remove() for the same entry also throws.
				if (_lastKey == null) {
					throw new IllegalStateException("No entry or entry has already been removed");
				}
				// Removes only from the object's own table; a key present only in its defaults
				// stays visible.
				props.remove(_lastKey);
				_lastKey = null;
			}
		});
	}

	/**
	 * Accesses all properties starting with the given prefix, returns back all the remaining properties with the prefix
	 * removed.
	 * 
	 * @param props
	 *            the source properties
	 * @param prefix
	 *            the property prefix
	 * @return all properties prefixed by <code>prefix</code> but stripped of the leading <code>prefix</code> string.
	 */
	public static Properties getPropertiesStartingWith( Properties props, String prefix ) {
		Properties result = new Properties();
		for(Map.Entry<String,String> e : entries(props)){
			if( e.getKey().startsWith(prefix) ) {
				// Example: prefix "db." turns "db.url" into "url"; a key equal to the prefix
				// becomes an empty key.
				result.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return result;
	}
	
	/**
	 * @param props
	 *            the properties to read (cannot be null)
	 * @return a sortable properties if you need ordering
	 */
	public static Properties orderedProperties( Properties props ) {
		// An exact class match returns the instance as is, which avoids wrapping twice.
		if (props.getClass() == OrderedProperties.class) { //already ordered
			return props;
		}
		return new OrderedProperties(props);
	}
	
	/**
	 * Get a properties key for a list property
	 * with the format prefix.index.key
	 * @param prefix list property prefix
	 * @param key individual key
	 * @param index list index
	 * @return the list entry name
	 */
	protected static String listPropertyKey(String prefix, String key, int index) {
		return prefix+KEY_PART_SEP+index+KEY_PART_SEP+key;
	}

	/**
	 * Compares keys part by part, splitting at '.', so related keys group together. All parts
	 * except the last part of the shorter key are compared as strings. After that, the key with
	 * fewer parts sorts first, and only keys with equal part counts compare their last part.
	 * Example: "a.z" sorts before "a.b.c", and "list.10" sorts before "list.2" because parts
	 * compare as text. Keys must be Strings or the cast throws ClassCastException.
	 */
	private static final Comparator<Object> PROPERTY_KEY_COMPARATOR = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			String[] k1 = StringUtil.fastSplit(KEY_PART_SEP, (String) o1);
			String[] k2 = StringUtil.fastSplit(KEY_PART_SEP, (String) o2);
			int minLen = Math.min(k1.length, k2.length) - 1;
			for (int i = 0; i < minLen; i++) {
				String p1 = k1[i];
				String p2 = k2[i];
				// part-wise string compare
				int cmp = p1.compareTo(p2);
				if (cmp != 0) {
					return cmp;
				}
			}
			// last component - element with fewer dot-separated parts first
			return k1.length < k2.length ? -1 : (k1.length > k2.length ? 1 : k1[minLen].compareTo(k2[minLen]));
		}
	};
	
	/**
	 * super(props) only sets defaults, so this object's own table starts empty. The overrides
	 * below read only from defaults, so the wrapper follows later changes to the source instead of
	 * holding a copy.
	 */
	private static final class OrderedProperties extends Properties {
		
		private static final long serialVersionUID = 0L;
		
		private OrderedProperties(Properties props) {
			super(props);
		}

		@Override
		public Object get( Object key ) {
			return defaults.get(key);
		}

		/**
		 * Keys come back sorted by PROPERTY_KEY_COMPARATOR, so stored output has a stable, grouped
		 * order.
		 */
		@Override
		public Enumeration<Object> keys() {
			return Collections.enumeration(toOrderedKeys());
		}
		
		@Override
		public Set<Map.Entry<Object, Object>> entrySet() {
			return toOrderedMap().entrySet();
		}
		
		@Override
		public void store( Writer writer, String comments ) throws IOException {
			// Locks the wrapped Properties, the monitor its own synchronized methods use, so it
			// cannot change while being written. The same lock taken again in toOrderedMap or
			// toOrderedKeys is reentrant.
			synchronized (defaults) {
				super.store(writer, comments);
			}
		}
		
		@Override
		public void store( OutputStream out, String comments ) throws IOException {
			synchronized (defaults) {
				super.store(out, comments);
			}
		}
		
		@Override
		public void storeToXML( OutputStream out, String comments, String encoding ) throws IOException {
			synchronized (defaults) {
				super.storeToXML(out, comments, encoding);
			}
		}
		
		@Override
		public String toString() {
			return toOrderedMap().toString();
		}
		
		/**
		 * Only the wrapped object's own entries are copied, not its defaults, which matches what
		 * Properties.store writes for a plain Properties.
		 */
		private Map<Object,Object> toOrderedMap() {
			Map<Object,Object> entries = new TreeMap<Object,Object>(PROPERTY_KEY_COMPARATOR);
			synchronized (defaults) {
				entries.putAll(defaults);
			}
			return entries;
		}
		
		private Set<Object> toOrderedKeys() {
			Set<Object> keys = new TreeSet<Object>(PROPERTY_KEY_COMPARATOR);
			synchronized (defaults) {
				keys.addAll(defaults.keySet());
			}
			return keys;
		}
	}
}
