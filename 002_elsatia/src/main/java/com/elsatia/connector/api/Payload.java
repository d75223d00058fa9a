package com.elsatia.connector.api;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A piece of content that can be written to a stream, such as one element split out of a JSON
 * document or an object serialized as JSON.
 */
public interface Payload {

    /**
     * Writes the content of this payload to the given stream. Splitter payloads leave the stream
     * open; a payload written by a Jackson mapper closes it unless the mapper is set otherwise.
     *
     * @param out
     *         the stream to write to
     *
     * @throws IOException
     *         if an I/O error occurs while writing
     */
    void writeTo(OutputStream out) throws IOException;

    /**
     * Returns the metadata that goes with this payload.
     *
     * @return the metadata, or null if there is none
     */
    PayloadMetadata getMetadata();
}
