package com.elsatia.install;

/**
 * Collection of constants related specifically to the install process.
 * 
 * This class defines constants for the variables that are referenced throughout the install process
 */
public final class InstallConstants {

	/**
	 * These are installer variable names, not configuration property keys.
	 */
	public static final String BUILD_NUMBER = "containerBuildNumber";
	public static final String EFFECTIVE_BUILD_NUMBER = "containerEffectiveBuildNumber";
	public static final String UPDATE_FILE_LOCATION = "updateFileLocation";
	public static final String PLATFORM_URL = "platformURL";
	public static final String ACCOUNT_ID = "accountId";
	public static final String MULTITENANT = "multiTenant";
	public static final String DISABLE_BROWSING = "disableBrowsing";
	/**
	 * These two hold complete property lines, such as key=value, set by
	 * EncryptProxyPasswordAction.
	 */
	public static final String PROXY_PASSWORD = "configuredProxyPassword";
	public static final String PROXY_PASSWORD_ENCRYPTED = "encryptedProxyPassword";

	private InstallConstants() {
	}
}
