/*
 * Classifies the running operating system once, as a constant taken from the os.name system
 * property.
 */
package com.elsatia.util;

import java.util.Locale;

/**
 * Facts about the operating system that programs are run on.
 */
public final class ProgramExecUtility {

	/**
	 * Kind of operating system, read from the <code>os.name</code> system property.
	 */
	public enum OsType {
		/** Any Windows release (os.name starts with "Windows"). */
		WINDOWS,
		/** Every other system. */
		OTHER;

		public boolean isWindowsVariant() {
			return this == WINDOWS;
		}

		static OsType fromOsName(String osName) {
			// Lower-casing in a fixed locale lets "Windows 10" and "WINDOWS" both match, and a
			// missing property gives OTHER.
			return ((osName != null) && osName.toLowerCase(Locale.ENGLISH).startsWith("windows")) ? WINDOWS : OTHER;
		}
	}

	/**
	 * The system this JVM runs on, fixed at class initialization.
	 */
	public static final OsType OS_TYPE = OsType.fromOsName(System.getProperty("os.name"));

	private ProgramExecUtility() {
	}
}
