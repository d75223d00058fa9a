package com.elsatia.util;

/**
 * Utility class for getting system information such as the type of OS.
 */
public class SystemUtil {

    /**
     * Private so that the class is never instantiated.
     */
    private SystemUtil() {
	}

    /**
     * Property has been set that we are in a unit test
     */
    public static final boolean IN_UNIT_TEST = Boolean.getBoolean("elsatiaTest");
    /**
     * Both timeouts are captured once at class load from the JDK networking properties, so later
     * property changes are not seen.
     */
    public static final Long DEFAULT_NETWORK_CONNECT_TIMEOUT = NumberUtil.toLong( System.getProperty( "sun.net.client.defaultConnectTimeout" ) );
    public static final Long DEFAULT_NETWORK_READ_TIMEOUT = NumberUtil.toLong( System.getProperty( "sun.net.client.defaultReadTimeout" ) );
    
    
    /**
     * @return true if the host that we are running on is a Windows platform
     */
    public static boolean isWindowsVariant() {
        return ProgramExecUtility.OS_TYPE.isWindowsVariant();
    }
    
}
