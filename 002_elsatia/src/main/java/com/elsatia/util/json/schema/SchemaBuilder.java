/*
 * Top-level complex builder that also exposes the finished schema through getSchema and declares
 * reset.
 */
package com.elsatia.util.json.schema;

import com.fasterxml.jackson.databind.JsonNode;

public interface SchemaBuilder extends ComplexTypeBuilder<SchemaBuilder>, CommonBuilder<SchemaBuilder> {

    JsonNode getSchema();

    void reset();
}
