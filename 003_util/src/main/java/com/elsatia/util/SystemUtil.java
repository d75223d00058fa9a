package com.elsatia.util;

/**
 * General utility class.
 * <p>
 * This class is thread-safe.
 */
public class SystemUtil {

	private SystemUtil() {
	}
	
	/**
	 * Boolean value for unit test property setting.
	 */
    public static final boolean IN_UNIT_TEST = Boolean.getBoolean("elsatiaTest");

    /**
     * Default timeout for network connect events.
     * <p>
     * This value is pulled from the system property
     * <code>sun.net.client.defaultConnectTimeout</code>.
     */
    public static final Long DEFAULT_NETWORK_CONNECT_TIMEOUT = NumberUtil.toLong(System.getProperty("sun.net.client.defaultConnectTimeout"));
    
    /**
     * Default timeout for network read events.
     * <p>
     * This value is pulled from the system property
     * <code>sun.net.client.defaultReadTimeout</code>.
     */
    public static final Long DEFAULT_NETWORK_READ_TIMEOUT = NumberUtil.toLong(System.getProperty("sun.net.client.defaultReadTimeout"));
    
    /**
     * True when no security manager is installed.
     */
    public static final boolean SECURITY_DISABLED = System.getSecurityManager() == null;
    
    public static boolean isWindowsVariant(){
    	return ProgramExecUtility.OS_TYPE.isWindowsVariant();
    }
    
    /**
     * Specifies the Java version in use
     * 
     */
    public enum JavaVersion{
    	/**
    	 * Java version unknown or not in use
    	 */
    	OTHER,
    	JAVA_7,
    	JAVA_8;
    	
    	public boolean isAtLeast(JavaVersion ver) {
    		// The comparison follows declaration order, so new constants must be appended in
    		// ascending version order. OTHER sorts lowest and never satisfies isAtLeast(JAVA_7).
    		return ordinal() >= ver.ordinal();
    	}
    }

    /**
     * Specifies the version of Java the program is running on.
     */
    public static final JavaVersion JAVA_VERSION;
	static {
		final String ver = System.getProperty("java.specification.version");
		JavaVersion jv = JavaVersion.OTHER;
		// "1.8" and later versions ("9", "17", ...) map to JAVA_8, "1.7" to JAVA_7; anything else to OTHER.
		if ("1.8".equals(ver) || (ver != null && !ver.startsWith("1."))) {
			jv = JavaVersion.JAVA_8;
		} else if ("1.7".equals(ver)) {
			jv = JavaVersion.JAVA_7;
		}
		JAVA_VERSION = jv;
	}
}
