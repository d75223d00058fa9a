/*
 * Stand-in for the installer host's com.install4j.api.formcomponents.FormComponent: a component of
 * an installer form, handed to form scripts.
 */
package com.install4j.api.formcomponents;

public interface FormComponent {
}
