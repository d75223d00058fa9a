/*
 * Constant names are sent verbatim as the account list's filter parameter.
 */
package com.elsatia.install;

/**
 * Which accounts the account list keeps: those that may run the application of the same name.
 */
public enum FilterType {
	atom,
	molecule
}
