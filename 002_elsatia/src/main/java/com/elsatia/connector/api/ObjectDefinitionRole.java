/*
 * Names the two sides, input and output, that an object definition can describe.
 */
package com.elsatia.connector.api;

/**
 * The side an object definition describes: what goes in or what comes out.
 */
public enum ObjectDefinitionRole {
    INPUT,
    OUTPUT
}
