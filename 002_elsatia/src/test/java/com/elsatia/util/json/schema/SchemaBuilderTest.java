/*
 * Tests the fluent JSON schema builder from JSONUtil. Each buildX call opens a nested builder that
 * finish() closes, returning to its parent, so a whole draft-04 object schema can be written as
 * one chain and read back through getSchema(). Comparing serialized text also pins the key order
 * the builder produces.
 */
package com.elsatia.util.json.schema;

import static org.junit.Assert.assertEquals;

import com.elsatia.connector.api.annotation.DataType;
import com.elsatia.util.json.JSONUtil;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;

public class SchemaBuilderTest {

    @Test
    public void testBuildSchema() {
        SchemaBuilder builder = JSONUtil.newSchemaBuilder().withTitle("person");
        // buildArray, buildDefinition and buildObject each open a level, and the three finish()
        // calls after withRequired("id") close the item object, the definition and the array in
        // turn, so buildFieldSpec runs on the top-level builder again.
        builder.buildProperty("name").buildString().withMaxLength(20).withElsatiaDataType(DataType.STRING, null).finish()
                .buildProperty("tags").buildArray().withMinItems(1).buildDefinition().buildObject()
                .buildProperty("id").buildInteger().finish().withRequired("id").finish().finish()
                .buildFieldSpec("name").withFilterable(true).withType(DataType.DATETIME).finish()
                .withRequired("name");
        JsonNode schema = builder.getSchema();
        assertEquals("http://json-schema.org/draft-04/schema#", schema.path("$schema").asText());
        assertEquals("object", schema.path("type").asText());
        assertEquals("person", schema.path("title").asText());
        assertEquals("[\"name\"]", schema.path("required").toString());
        JsonNode name = schema.path("properties").path("name");
        assertEquals("{\"type\":\"string\",\"maxLength\":20,\"annotations\":{\"elsatia_dataFormat\":"
                + "{\"dataType\":\"string\",\"format\":null}}}", name.toString());
        JsonNode items = schema.path("properties").path("tags").path("items");
        assertEquals("{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"integer\"}},\"required\":[\"id\"]}",
                items.toString());
        assertEquals("{\"filterable\":true,\"type\":\"datetime\"}",
                schema.path("annotations").path("elsatia_fieldSpec").path("fields").path("name").toString());
    }

    @Test
    public void testBoundsReplaceAndReset() {
        SchemaBuilder builder = JSONUtil.newSchemaBuilder().withDescription("d").withIgnoreForSort(true);
        builder.buildProperty("n").buildNumber().withExclusiveMaximum(9).withMinimum(1);
        // a second build of the same property replaces the first
        builder.buildProperty("n").buildInteger().withExclusiveMinimum(0);
        // Only the second build's keys remain, and exclusiveMinimum(0) comes out draft-04 style,
        // as minimum 0 plus a true exclusiveMinimum flag.
        assertEquals("{\"type\":\"integer\",\"minimum\":0,\"exclusiveMinimum\":true}",
                builder.getSchema().path("properties").path("n").toString());
        builder.reset();
        // After reset the description and ignore-for-sort settings are gone, leaving only the
        // type, empty properties and $schema.
        assertEquals("{\"type\":\"object\",\"properties\":{},\"$schema\":\"http://json-schema.org/draft-04/schema#\"}",
                builder.getSchema().toString());
    }
}
