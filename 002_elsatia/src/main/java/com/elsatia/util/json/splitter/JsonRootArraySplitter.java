package com.elsatia.util.json.splitter;

import com.elsatia.connector.api.ConnectorException;
import com.elsatia.connector.api.PayloadMetadata;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Splits JSON documents containing an array of objects at the root.<br/>
 * The given JSON may not be empty and must be assured of.
 * </p>
 *
 */
public class JsonRootArraySplitter extends JsonSplitter {

    private static final String ERROR_ARRAY_NOT_FOUND = "An array was expected at the root of the document.";

    /**
     * Creates a new instance of this class.<br/>
     * The given JSON may not be empty and must be assured of.
     *
     * @param inputStream the input stream containing the JSON, can't be null and may not be empty
     *
     * @throws IOException if an I/O error occurs during initialization
     */
    public JsonRootArraySplitter(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    /**
     * Creates a new instance of this class.<br/>
     * The given JSON may not be empty and must be assured of.
     *
     * @param inputStream the input stream containing the JSON, can't be null and may not be empty
     * @param metadata    current payload metadata, can be null
     *
     * @throws IOException if an I/O error occurs during initialization
     */
    public JsonRootArraySplitter(InputStream inputStream, PayloadMetadata metadata) throws IOException {
        super(inputStream, metadata);
    }

    @Override
    protected void initialize() throws IOException {
        // Only the first token is checked, so an object root or empty input fails here.
        if (getParser().nextToken() != JsonToken.START_ARRAY) {
            throw new ConnectorException(ERROR_ARRAY_NOT_FOUND);
        }
    }

    @Override
    protected JsonToken findNextNodeStart() throws IOException {
        // Any START_OBJECT after the current token counts, so scalar elements are stepped over and
        // objects inside nested arrays are returned too; null at end of input ends iteration.
        return waitForToken(JsonToken.START_OBJECT);
    }
}
