/*
 * Defines the unchecked exception the connector code throws, built from either a message or a
 * wrapped cause.
 */
package com.elsatia.connector.api;

/**
 * Unchecked exception for connector failures, for example a document without the expected
 * content or an I/O error met while iterating payloads.
 */
public class ConnectorException extends RuntimeException {

    /**
     * A fixed serial version for the serialized form.
     */
    private static final long serialVersionUID = 1L;

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }
}
