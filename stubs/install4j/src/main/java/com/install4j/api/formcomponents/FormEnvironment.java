/*
 * Stand-in for the installer host's com.install4j.api.formcomponents.FormEnvironment: the form a
 * component belongs to, handed to form scripts.
 */
package com.install4j.api.formcomponents;

public interface FormEnvironment {
}
