/*
 * Maps each field data type to the lowercase name written into schema annotations, held in a final
 * field set by the constructor.
 */
package com.elsatia.connector.api.annotation;

/**
 * Data type of a field, written into schema annotations by its {@link #value()}; a format (for
 * example a date pattern) may go with it.
 */
public enum DataType {
    STRING("string"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    DATETIME("datetime");

    /**
     * Set once per constant and never changed.
     */
    private final String _value;

    DataType(String value) {
        _value = value;
    }

    /**
     * @return the name written into schema annotations
     */
    public String value() {
        return _value;
    }
}
