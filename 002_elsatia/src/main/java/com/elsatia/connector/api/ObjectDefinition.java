/*
 * Holds the four values that describe an object: element name, input and output content types, and
 * JSON schema text. They are set through chained with calls and read back through getters. Nothing
 * is checked or defaulted, so a value never set reads as null.
 */
package com.elsatia.connector.api;

/**
 * Describes an object: its element name, the kind of content on its input and output side, and
 * the JSON schema of that content. The {@code with} methods set a value and return this
 * definition, so calls can be chained.
 */
public class ObjectDefinition {

    /**
     * Fields left unset stay null, and no with method rejects a null argument.
     */
    private String _elementName;
    private ContentType _inputType;
    private ContentType _outputType;
    /**
     * The schema is kept as text, so a caller that wants a tree must parse it again, as
     * JSONUtilTest does.
     */
    private String _jsonSchema;

    public ObjectDefinition withElementName(String elementName) {
        _elementName = elementName;
        return this;
    }

    public ObjectDefinition withInputType(ContentType inputType) {
        _inputType = inputType;
        return this;
    }

    public ObjectDefinition withOutputType(ContentType outputType) {
        _outputType = outputType;
        return this;
    }

    /**
     * @param jsonSchema
     *         the JSON schema as text
     */
    public ObjectDefinition withJsonSchema(String jsonSchema) {
        _jsonSchema = jsonSchema;
        return this;
    }

    public String getElementName() {
        return _elementName;
    }

    public ContentType getInputType() {
        return _inputType;
    }

    public ContentType getOutputType() {
        return _outputType;
    }

    public String getJsonSchema() {
        return _jsonSchema;
    }
}
