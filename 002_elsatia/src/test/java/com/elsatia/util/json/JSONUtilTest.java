/*
 * Tests JSONUtil's node readers, JSON pointer helpers, schema builders and pretty printer. Schemas
 * are built from Buildable trees made by the node helper, whose type, items and properties drive
 * buildSchema. The resulting schema is wrapped in an ObjectDefinition and read back. A separate
 * test collects the arguments that buildSchema, remove and newJsonDefinition reject with
 * IllegalArgumentException.
 */
package com.elsatia.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.connector.api.ContentType;
import com.elsatia.connector.api.ObjectDefinition;
import com.elsatia.connector.api.ObjectDefinitionRole;
import com.elsatia.util.json.JSONUtil.NodeType;
import com.elsatia.util.json.JSONUtil.SchemaVersion;
import com.elsatia.util.json.schema.Buildable;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class JSONUtilTest {

    /**
     * Parses the UTF-8 bytes of the string into a Jackson tree through JSONUtil.
     */
    private static JsonNode parse(String json) throws IOException {
        return JSONUtil.parseNode(new ByteArrayInputStream(json.getBytes("UTF-8")));
    }

    /**
     * Returns a fixed Buildable; a null properties map makes getProperties return null rather than
     * an empty iterable, which is how leaf nodes are built.
     */
    private static Buildable node(final NodeType type, final Buildable items, final Map<String, Buildable> properties) {
        return new Buildable() {
            public Buildable getItems() {
                return items;
            }

            public Iterable<Map.Entry<String, Buildable>> getProperties() {
                return properties == null ? null : properties.entrySet();
            }

            public NodeType getType() {
                return type;
            }
        };
    }

    @Test
    public void testReadNodeAndDefineSchema() throws IOException {
        JsonNode doc = parse("{\"name\":\"a\",\"none\":null,\"on\":true,\"text\":\"true\"}");
        assertEquals("a", JSONUtil.asText(doc, "name"));
        // A JSON null reads as Java null, not as the text null.
        assertNull(JSONUtil.asText(doc, "none"));
        assertTrue(JSONUtil.asBoolean(doc, "on"));
        // Only a real boolean counts: the string true gives false.
        assertFalse(JSONUtil.asBoolean(doc, "text"));
        // A null node yields a missing node instead of throwing.
        assertTrue(JSONUtil.path(null, "name").isMissingNode());
        // remove returns the removed value, and a second remove of the same key gives a missing
        // node.
        assertEquals("a", JSONUtil.remove(doc, "name").asText());
        assertTrue(JSONUtil.remove(doc, "name").isMissingNode());

        Map<String, Buildable> properties = new LinkedHashMap<String, Buildable>();
        // An array node whose items are integers, followed by an object node with no properties.
        properties.put("ids", node(NodeType.ARRAY, node(NodeType.INTEGER, null, null), null));
        properties.put("sub", node(NodeType.OBJECT, null, null));
        JsonNode schema = JSONUtil.buildSchema(node(NodeType.OBJECT, null, properties));
        // The object with no properties still gets an empty properties object, and array items are
        // written under items.
        assertEquals("{\"ids\":{\"type\":\"array\",\"items\":{\"type\":\"integer\"}},"
                + "\"sub\":{\"type\":\"object\",\"properties\":{}}}", schema.path("properties").toString());
        ObjectDefinition definition = JSONUtil.newJsonDefinition(ObjectDefinitionRole.OUTPUT, schema);
        // Under the OUTPUT role only the output side is JSON; the input side is NONE.
        assertEquals(ContentType.NONE, definition.getInputType());
        assertEquals(ContentType.JSON, definition.getOutputType());
        // The schema is stored as text and parses back to an equal tree.
        assertEquals(schema, parse(definition.getJsonSchema()));
    }

    @Test
    public void testPointersAndSchemaNodes() {
        // A slash becomes ~1 and a tilde becomes ~0, the JSON Pointer escapes.
        assertEquals("a~1b~0c", JSONUtil.encodeSlashesAndTildas("a/b~c"));
        assertEquals("a/b~c", JSONUtil.decodeSlashesAndtildas("a~1b~0c"));
        // Decoding ~01 gives ~1, not a slash: the ~0 is decoded first, and its result is not
        // decoded again.
        assertEquals("~1", JSONUtil.decodeSlashesAndtildas("~01"));
        assertEquals("/a/b", JSONUtil.newPointer("a", "b").toString());
        // The {0} in the pattern is filled with n.
        assertEquals("/properties/n", JSONUtil.formatPointer("/properties/{0}", "n").toString());
        assertEquals("{\"$schema\":\"http://json-schema.org/schema#\"}",
                JSONUtil.newSchema(SchemaVersion.CURRENT, "").toString());
        // A node type adds a type key after $schema.
        assertEquals("{\"$schema\":\"http://json-schema.org/draft-03/schema#\",\"type\":\"string\"}",
                JSONUtil.newSchema(SchemaVersion.DRAFT_03, NodeType.STRING).toString());
        // Several node types give an array of type names.
        assertEquals("[\"string\",\"null\"]",
                JSONUtil.newSchema(SchemaVersion.DRAFT_04, "t", NodeType.STRING, NodeType.NULL).get("type").toString());
    }

    @Test
    public void testRejectedArguments() throws IOException {
        // Each name picks one call; every call must throw IllegalArgumentException, otherwise fail
        // reports which one was accepted.
        for (String call : new String[] {"remove", "definition", "root", "type"}) {
            try {
                if (call.equals("remove")) {
                    // remove on an array rather than an object.
                    JSONUtil.remove(parse("[1]"), "a");
                } else if (call.equals("definition")) {
                    // A null schema.
                    JSONUtil.newJsonDefinition(ObjectDefinitionRole.INPUT, null);
                } else if (call.equals("root")) {
                    // A root that is not an object.
                    JSONUtil.buildSchema(node(NodeType.STRING, null, null));
                } else {
                    // A property whose node has no type.
                    JSONUtil.buildSchema(node(NodeType.OBJECT, null,
                            Collections.singletonMap("x", node(null, null, null))));
                }
                fail(call + " accepted");
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void testPrettyPrinter() throws IOException {
        StringBuilder json = new StringBuilder();
        // Builds 40 nested objects, each holding one key, around the value 1.
        for (int i = 0; i < 40; i++) {
            json.append("{\"k\":");
        }
        json.append('1');
        for (int i = 0; i < 40; i++) {
            json.append('}');
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The printer from createPrettyPrinter must be set on the generator before writeTree.
        JsonGenerator generator = JSONUtil.getDefaultJsonFactory().createGenerator(out);
        generator.setPrettyPrinter(JSONUtil.createPrettyPrinter());
        generator.writeTree(parse(json.toString()));
        generator.close();
        // Lines are split on CRLF with a limit of -1, so a trailing line break would add an empty
        // last element.
        String[] lines = out.toString("UTF-8").split("\r\n", -1);
        assertEquals(81, lines.length);
        // two spaces per level, past the 64-space chunk
        assertEquals(80, lines[40].indexOf('"'));
    }
}
