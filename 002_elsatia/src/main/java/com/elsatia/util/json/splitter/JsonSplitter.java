package com.elsatia.util.json.splitter;

import com.elsatia.connector.api.BasePayload;
import com.elsatia.connector.api.ConnectorException;
import com.elsatia.connector.api.Payload;
import com.elsatia.connector.api.PayloadMetadata;
import com.elsatia.util.IOUtil;
import com.elsatia.util.json.JSONUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * <p>
 * Splits JSON documents contained in a stream into individual payloads.<br/>
 *
 * The given JSON may not be empty and must be assured of.
 * </p>
 *
 */
public abstract class JsonSplitter implements Iterable<Payload>, Closeable {

    private final JsonParser _parser;
    private boolean _initialized;
    private boolean _atNextNode;
    private JsonToken _nextNodeStart;
    /**
     * One payload instance is returned for every element; it writes whatever object the parser is
     * on, so it must be written before the iterator moves on.
     */
    private final Payload _payload = new SplitterPayload();
    /**
     * A per-instance field despite its constant-style name; it is initialized before the
     * constructor bodies run, so the stream constructor can use it.
     */
    private final JsonFactory JSON_FACTORY = JSONUtil.getDefaultJsonFactory();
    private final PayloadMetadata _metadata;

    /**
     * Creates a new instance of this class.<br/>
     * The given JSON may not be empty and must be assured of.
     *
     * @param inputStream the input stream containing the JSON, can't be null and may not be empty
     *
     * @throws IOException if an I/O error occurs during initialization
     */
    protected JsonSplitter(InputStream inputStream) throws IOException {
        this(inputStream, null);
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
    protected JsonSplitter(InputStream inputStream, PayloadMetadata metadata) throws IOException {
        _parser = JSON_FACTORY.createParser(inputStream);
        _metadata = metadata;
    }

    /**
     * Creates a new instance of this class.<br/>
     * The given parser may not be empty and must be assured of.
     *
     * @param parser the parser to use
     */
    protected JsonSplitter(JsonParser parser) {
        this(parser, null);
    }

    /**
     * Creates a new instance of this class.<br/>
     * The given parser may not be empty and must be assured of.
     *
     * @param parser      the parser to use
     * @param metadata    current payload metadata, can be null
     */
    protected JsonSplitter(JsonParser parser, PayloadMetadata metadata) {
        _parser = parser;
        _metadata = metadata;
    }

    /**
     * Gets the parser being used.
     *
     * @return the parser being used.
     */
    protected final JsonParser getParser() {
        return _parser;
    }

    /**
     * Repeated calls don't move the parser: the search runs only when _atNextNode is false. I/O
     * errors become ConnectorException because Iterator methods can't throw checked exceptions.
     */
    private boolean hasNextObject() {
        // Check if we've already identified the next object
        if (!_atNextNode) {
            try {
                // Delayed initialization
                if (!_initialized) {
                    // Runs on the first hasNext rather than in the constructor, so subclass fields
                    // are already set and nothing is read until iteration starts.
                    initialize();
                    // Set only after initialize returns; if it throws, the next call runs it
                    // again.
                    _initialized = true;
                }
                _nextNodeStart = findNextNodeStart();
                _atNextNode = true;
            } catch (IOException e) {
                throw new ConnectorException(e);
            }
        }
        return (_nextNodeStart != null);
    }

    @Override
    public Iterator<Payload> iterator() {
        // All iterators share this splitter's single parser and state, so a new iterator continues
        // where the last one stopped.
        return new Iterator<Payload>() {
            @Override
            public boolean hasNext() {
                return hasNextObject();
            }

            @Override
            public Payload next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // The next hasNext then searches from the parser's current position; if the
                // payload was not written, the parser still sits on this START_OBJECT and the same
                // element is returned again.
                _atNextNode = false;
                return _payload;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Waits for the parser to encounter the given token.
     *
     * @param expectedToken the expected token type
     *
     * @return the encountered token type
     *
     * @throws IOException is an I/O error occurs while parsing the stream
     */
    protected final JsonToken waitForToken(JsonToken expectedToken) throws IOException {
        return waitForTokens(EnumSet.of(expectedToken));
    }

    /**
     * Waits for the parser to encounter any of the given tokens.
     *
     * @param tokenSet the tokens to wait for
     *
     * @return the encountered token type
     *
     * @throws IOException is an I/O error occurs while parsing the stream
     */
    protected final JsonToken waitForTokens(Set<JsonToken> tokenSet) throws IOException {
        JsonToken token = _parser.hasCurrentToken() ? _parser.getCurrentToken() : _parser.nextToken();
        // The parser is already at object or not at a token at all (e.g. right after initialization)
        // so move to the next token
        while (!(token == null || tokenSet.contains(token))) {
            token = _parser.nextToken();
        }
        // Null here means end of input, which callers treat as no more nodes.
        return token;
    }

    /**
     * Creates a new JSON generator to write to the given stream.
     *
     * @param out where the JSON generator is going to write to
     *
     * @return a new JSON generator instance
     *
     * @throws IOException if an I/O error occurs while creating the generator
     */
    protected JsonGenerator createGenerator(OutputStream out) throws IOException {
        JsonGenerator generator = JSON_FACTORY.createGenerator(out);
        // Closing the generator then leaves the caller's stream open.
        generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        return generator;
    }

    /**
     * Override this method to perform initialization related to setting up for future
     * calls to {@link #findNextNodeStart()}, for example: advancing the parser to the
     * first node.
     * <p/>
     * When this method returns, the given parser should be either positioned immediately
     * before the next node: a call to {@link #findNextNodeStart()} would find the next
     * node in the next iteration or there not be any more nodes: a call to
     * {@link #findNextNodeStart()} would return null
     *
     * @throws IOException can be throw if an I/O errors occurs
     */
    protected void initialize() throws IOException {
    }

    /**
     * Finds the next node start in the JSON stream. Parser will be positioned to this
     * token position, via {@link JsonParser#hasCurrentToken()} and
     * {@link JsonParser#getCurrentToken()} methods.
     *
     * @return the next node start. If no more nodes exist, returns null.
     * @throws IOException can be throw if an I/O errors occurs
     */
    protected abstract JsonToken findNextNodeStart() throws IOException;

    @Override
    public void close() {
        IOUtil.closeQuietly(_parser);
    }

    /**
     * Internal implementation.
     *
     */
    private final class SplitterPayload extends BasePayload {

        public void writeTo(OutputStream out) throws IOException {
            JsonGenerator generator = null;
            try {
                generator = createGenerator(out);
                // Copies the object starting at the current START_OBJECT and leaves the parser on
                // its matching END_OBJECT, so each payload can be written only once.
                generator.copyCurrentStructure(_parser);
                generator.flush();
                // Closed here on success; the finally block covers the failure path.
                generator.close();
            } finally {
                IOUtil.closeQuietly(generator);
            }
        }

        public PayloadMetadata getMetadata() {
            return _metadata;
        }
    }
}
