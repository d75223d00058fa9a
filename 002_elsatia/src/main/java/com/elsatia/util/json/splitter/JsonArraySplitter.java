package com.elsatia.util.json.splitter;

import com.elsatia.connector.api.ConnectorException;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.ObjectUtil;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Splits JSON objects contained in a "content array"  into individual payloads.<br/>
 *
 * The content array is contained in an envelope object, containing also importants fields.
 *
 */
public class JsonArraySplitter extends JsonSplitter {

    /**
     * START_OBJECT marks the next element of the content array; END_ARRAY marks its end, after
     * which the remaining envelope fields are read.
     */
    private static final EnumSet<JsonToken> START_OBJECT_AND_END_ARRAY_TOKENS =
            EnumSet.of(JsonToken.START_OBJECT, JsonToken.END_ARRAY);

    private static final String ERROR_ARRAY_NOT_FOUND =
            "Field {0} with the content array was not found in the document";

    private final String _arrayFieldName;
    private final boolean _failIfArrayFieldNotFound;
    /**
     * Holds the wanted field names plus the array field name; for an object root only its
     * top-level fields are matched, because other fields' values are skipped whole.
     */
    private final Set<String> _fieldNamesSet;
    /**
     * Keeps the first value seen for each wanted field. Fields after the content array are added
     * only when iteration reaches its END_ARRAY, so the map is complete only after the last
     * payload.
     */
    private final Map<String, JsonNode> _fieldsFound;

    /**
     * Creates a new instance of this class.<br/>
     * The given JSON may not be empty and must be assured of.
     *
     * @param inputStream the input stream containing the JSON, can't be null or empty
     * @param arrayFieldName   the name of the JSON field with the content array,
     *                         it will fail if this field is not found
     *
     * @throws IOException if an I/O error occurs during initialization
     */
    public JsonArraySplitter(InputStream inputStream, String arrayFieldName) throws IOException {
        this(inputStream, arrayFieldName, Collections.<String>emptySet());
    }

    /**
     * Creates a new instance of this class.<br/>
     * The given JSON may not be empty and must be assured of.
     *
     * @param inputStream   the input stream containing the JSON, can't be null or empty
     * @param arrayFieldName     the name of the JSON field with the content array,
     *                           it will fail if this field is not found
     * @param fieldNamesSet      a set containing the field names that should be stored and be retrieved
     *
     * @throws IOException if an I/O error occurs during initialization
     */
    public JsonArraySplitter(InputStream inputStream, String arrayFieldName, Set<String> fieldNamesSet)
            throws IOException {
        this(inputStream, arrayFieldName, true, fieldNamesSet);
    }

    /**
     * Creates a new instance of this class.<br/>
     * The given JSON may not be empty and must be assured of.
     *
     * @param inputStream               the input stream containing the JSON, can't be null or empty
     * @param arrayFieldName            see the field description
     * @param failIfArrayFieldNotFound  if true it will fail instead of reading the whole document if the array field is not found
     * @param fieldNamesSet             a set containing the field names that should be stored
     *                                  and be retrieved using {@link #getFieldFoundValue(String)} and {@link #getFieldsFound()}
     *
     * @throws IOException if an I/O error occurs during initialization
     */
    public JsonArraySplitter(InputStream inputStream,
                             String arrayFieldName,
                             boolean failIfArrayFieldNotFound,
                             Set<String> fieldNamesSet)
            throws IOException {
        super(inputStream);
        _arrayFieldName = arrayFieldName;
        _failIfArrayFieldNotFound = failIfArrayFieldNotFound;
        _fieldNamesSet = CollectionUtil.asSet(fieldNamesSet);
        _fieldNamesSet.add(_arrayFieldName); // make sure to stop at the array field too
        _fieldsFound = new HashMap<String, JsonNode>(fieldNamesSet.size());
    }

    /**
     * Returns if the given field was found.
     *
     * @param fieldName the name of the field to check
     *
     * @return true if the given field was found, false otherwise
     */
    public boolean wasFieldFound(String fieldName) {
        return _fieldsFound.containsKey(fieldName);
    }

    /**
     * Returns the value of the given field.
     *
     * @param fieldName the name of the field
     *
     * @return the value of the given field
     */
    public JsonNode getFieldFoundValue(String fieldName) {
        return _fieldsFound.get(fieldName);
    }

    /**
     * Returns a map containing the fields found other than the content array.
     *
     * @return a map containing the fields found
     */
    public Map<String, JsonNode> getFieldsFound() {
        return Collections.unmodifiableMap(_fieldsFound);
    }

    @Override
    protected void initialize() throws IOException {
        // On success the parser stops on the array's START_ARRAY, so the first findNextNodeStart
        // finds the first element inside it.
        boolean contentArrayFound = processFields(true);
        // if the content array was not found find until the end of the document
        // and see if need to throw an exception or return an empty iterator
        if (!contentArrayFound) {
            if (_failIfArrayFieldNotFound) {
                throw new ConnectorException(
                        MessageFormat.format(ERROR_ARRAY_NOT_FOUND, _arrayFieldName));
            }
            // Skips a non-array value of the array field, then reads the whole rest of the document
            // for the wanted fields; the parser ends closed, so iteration yields no payloads.
            getParser().skipChildren();
            processFields(false);
        }
    }

    @Override
    protected JsonToken findNextNodeStart() throws IOException {
        JsonToken token = waitForTokens(START_OBJECT_AND_END_ARRAY_TOKENS);
        // this means that the content array ended and the rest of the fields need to be inspected
        if (token == JsonToken.END_ARRAY) {
            // With the array closed, the rest of the envelope is scanned for wanted fields, and
            // null tells the base class no elements remain.
            processFields(false);
            token = null;
        }
        return token;
    }

    /**
     * Finds the fields defined in {@link #_fieldNamesSet} and process them.
     *
     * @param processArrayField if true, the array field processing will be executed, ignored otherwise
     *
     * @return true if the content array was found
     *
     * @throws IOException if an I/O error occurs while parsing the fields
     */
    private boolean processFields(boolean processArrayField) throws IOException {
        String fieldName;
        // Runs until findNextField returns null, which only happens once the parser has closed at
        // end of input.
        do {
            fieldName = findNextField(_fieldNamesSet);
            // if the content array is found stop reading the document
            if (ObjectUtil.equals(_arrayFieldName, fieldName)) {
                // When false, a further occurrence of the array field is passed over; the next
                // findNextField call skips its value.
                if (processArrayField) {
                    getParser().nextValue();
                    // True only when the field's value is an array; any other value counts as not
                    // found.
                    return getParser().isExpectedStartArrayToken();
                }
            } else {
                processField(fieldName);
            }
        } while (fieldName != null);
        return false;
    }

    /**
     * Processes the field with the given name storing the information for later retrieval.
     *
     * @param fieldName the name of the field to process
     *
     * @throws IOException if an I/O error occurs while parsing the field
     */
    private void processField(String fieldName) throws IOException {

        // Null signals end of input from findNextField, not a field to store.
        if (fieldName == null){
            return;
        }
        getParser().nextValue();
        // Reading the tree consumes the whole value, so the next scan resumes right after it.
        final JsonNode node = getParser().readValueAsTree();
        // For duplicate field names the first value is kept; later values are still read and
        // dropped.
        if (!_fieldsFound.containsKey(fieldName)) {
            _fieldsFound.put(fieldName, node);
        }
    }

    /**
     * Reads the JSON document looking for the fields contained in the given set until it finds one of them
     * and then it skips the children returning the field name to the caller.
     *
     * @param fieldsSet the set containing the names of the fields to find
     *
     * @return the name of the found field or null if none was found
     *
     * @throws IOException if an I/O error occurs while looking the next field
     */
    private String findNextField(Set<String> fieldsSet) throws IOException {
        // on the name of a field passed over by the caller: its value is skipped first
        String fieldName = getParser().getCurrentToken() == JsonToken.FIELD_NAME ? getParser().getCurrentName() : null;
        do {
            if (fieldName != null) {
                // once a field is found it must be consumed by moving to the value
                // and then the children must be skipped if the value node is a complex one
                getParser().nextValue();
                getParser().skipChildren();
            }
            // nextFieldName returns null on any token that is not a field name, so start and end
            // tokens are stepped over; at end of input the parser closes and the loop stops.
            fieldName = getParser().nextFieldName();
        } while (!fieldsSet.contains(fieldName) && !getParser().isClosed());
        return fieldName;
    }
}
