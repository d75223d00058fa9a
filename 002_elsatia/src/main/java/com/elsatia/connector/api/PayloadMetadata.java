package com.elsatia.connector.api;

/**
 * Metadata that travels with payloads. A splitter hands the metadata it was given to every
 * payload it returns, through {@link Payload#getMetadata()}.
 */
public class PayloadMetadata {
}
