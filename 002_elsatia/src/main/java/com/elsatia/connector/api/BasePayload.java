/*
 * Gives Payload a do-nothing default: writeTo leaves the stream untouched and getMetadata returns
 * null, so subclasses override only what they carry.
 */
package com.elsatia.connector.api;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for payloads. As it stands it is an empty payload without metadata; subclasses
 * override {@link #writeTo(OutputStream)} to write their content and {@link #getMetadata()} to
 * hand on their metadata.
 */
public abstract class BasePayload implements Payload {

    /**
     * Writes nothing: the base payload has no content.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        // no content
    }

    /**
     * Returns null: the base payload has no metadata.
     */
    @Override
    public PayloadMetadata getMetadata() {
        // Callers must be ready for null here, which the Payload contract allows.
        return null;
    }
}
