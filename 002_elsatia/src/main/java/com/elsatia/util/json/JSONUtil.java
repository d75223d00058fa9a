package com.elsatia.util.json;

import com.elsatia.connector.api.ContentType;
import com.elsatia.connector.api.ObjectDefinition;
import com.elsatia.connector.api.ObjectDefinitionRole;
import com.elsatia.util.Args;
import com.elsatia.util.ClassUtil;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.StreamUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.json.schema.Buildable;
import com.elsatia.util.json.schema.ComplexTypeBuilder;
import com.elsatia.util.json.schema.ElementTypeBuilder;
import com.elsatia.util.json.schema.SchemaBuilder;
import com.elsatia.util.json.schema.impl.SchemaBuilderImpl;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Collection of utility methods for JSON.
 */
public class JSONUtil {
	
	/**
	 * JSON pointer path representing the document root.
	 */
	public static final String FULL_DOCUMENT_JSON_POINTER = "";
	
	/**
	 * Pre-configured & thread-safe {@code ObjectMapper} instance 
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Thread-safe JsonFactory. JsonParsers can only be created per-thread.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory();
    static {
        // The codec lets parsers made by this factory build trees and objects through
        // OBJECT_MAPPER. Without it, calls such as readValueAsTree on those parsers fail.
        JSON_FACTORY.setCodec(OBJECT_MAPPER);
    }

    /**
     * Our Windows-friendly indenter, defined only once
     */
    private static final DefaultPrettyPrinter.Indenter WINDOWS_NL_INDENTER = new WindowsLf2SpacesIndenter();

    /**
     * Adapts parseNode to the StreamUtil.Parser interface; each parse reads one whole document
     * from the stream.
     */
    public static final StreamUtil.Parser<JsonNode> JSON_PARSER = new StreamUtil.Parser<JsonNode>() {
        public JsonNode parse(InputStream inputStream) throws IOException {
            return parseNode(inputStream);
        }
    };

	/**
	 * The JSON schema system supports multiple versions. This constant defines the
	 * referenced versions of the system.
	 */
	public enum SchemaVersion {
		CURRENT  ("http://json-schema.org/schema#"),
		DRAFT_04 ("http://json-schema.org/draft-04/schema#"),
		DRAFT_03 ("http://json-schema.org/draft-03/schema#");

		private final String _versionUrl;
		private SchemaVersion(String versionUrl) {
			_versionUrl = versionUrl;
		}

		/**
		 * @return the versionUrl
		 */
		public String getVersionUrl() {
			return _versionUrl;
		}
	}

	/**
	 * JSON data types, also referred to as schema primitive types.
	 */
	public enum NodeType {
		ARRAY   	("array"),
		BOOLEAN 	("boolean"),
		INTEGER   	("integer"),
		NUMBER 		("number"),
		NULL   		("null"),
		OBJECT   	("object"),
		STRING   	("string");

		private final String _value;
		NodeType(String value) {
			_value = value;
		}

		/**
		 * @return the value
		 */
		public String value() {
			// The exact type keyword written into schemas, for example "integer" for INTEGER.
			return _value;
		}
	}

	// private to prevent instantiation of this utility class
	private JSONUtil() {
	    //nothing to do
	}

	/**
	 * Field names used when building schema nodes in this class.
	 */
	public static final String $SCHEMA = "$schema";
	public static final String $REF = "$ref";
	public static final String SCHEMA_ID = "id";
	public static final String SCHEMA_TITLE = "title";
	public static final String SCHEMA_TYPE = "type";
	public static final String SCHEMA_PROPERTIES = "properties";

	public static final char POINTER_PATH_DELIMITER_CHAR = '/';
	public static final String POINTER_PATH_DELIMITER = String.valueOf(POINTER_PATH_DELIMITER_CHAR);

	/**
	 * Returns a thread-safe, pre-configured {@code ObjectMapper} instance.
	 *
	 * @return the pre-configured, thread-safe {@code ObjectMapper}
	 */
	public static ObjectMapper getDefaultObjectMapper() {
		return OBJECT_MAPPER;
	}

    /**
     * Returns the shared {@code JsonFactory}.
     *
     * @return the shared {@code JsonFactory}
     */
	public static JsonFactory getDefaultJsonFactory() {
		return JSON_FACTORY;
	}

    /**
     * Creates a new {@link JsonParser} reading from the passed {@code inputStream}
     *
     * @param inputStream the content the created parser operates on
     * @return a new parser
     * @throws IOException
     */
    public static JsonParser newParser(InputStream inputStream) throws IOException {
        // Every call creates a new parser that the caller owns and must close; a parser must not
        // be shared between threads.
        return getDefaultJsonFactory().createParser(inputStream);
    }

    /**
     * Creates a new {@link JsonParser} reading from the passed {@code inputStream}. This method will move the
     * {@link JsonParser} to the first token of the content {@code inputStream}.
     * <p>
     * Unlike {@link #newParser(InputStream)}, calling this method allows the caller to read the {@link JsonParser}
     * using {@link JsonParser#getValueAsBoolean()} or {@link JsonParser#currentToken()}, without explicitly
     * calling {@link JsonParser#nextToken()} first.
     * </p>
     * @param inputStream the content the created parser operates on
     * @return a new parser
     * @throws IOException
     */
    public static JsonParser newInitializedParser(InputStream inputStream) throws IOException {
        JsonParser jp = newParser(inputStream);
        // Moves to the first token. On empty input there is no token, so currentToken stays null.
        jp.nextValue();
        return jp;
    }


    /**
     * Serializes the given object to a JSON String. A wrapper of: <br>
     * JSONUtil.getDefaultObjectMapper().writeValueAsString(obj);
     * 
     * @param obj
     * 		An object
     * @return
     * 		The JSON String.
     * @throws JsonProcessingException 
     */
    public static String prettyPrintJSON(Object obj) throws JsonProcessingException {
        
    	return OBJECT_MAPPER.writeValueAsString(obj);
    }
    
    /**
     * Encode a URI path value to URI reference which uses name separator '/' 
     * and 'escape' character '~' for 'escape' encoding
     * 
     * @param str
     * <pre>
     * ~ 	-> ~0 
     * / 	-> ~1
     * </pre>
     * @return An encoded string that can be used inside URI reference
     */
    public static String encodeSlashesAndTildas(String str) {
		// Tildes must be replaced first; otherwise the "~1" produced for "/" would become "~01".
		// Example: "a/b~c" becomes "a~1b~0c". A null str throws.
		return str.replaceAll("~", "~0").replaceAll("/", "~1");
	}
    
    /**
     * Decode a URI reference to URI path value 
     * 
     * @param str collection of characters that encoded for a URI reference 
     * <pre>
     * ~0 	-> ~
     * ~1 	-> /
     * </pre>
     * @return A decoded string that represent an URI value
     */
    public static String decodeSlashesAndtildas(String str) {
		// This is the reverse order of encoding. Replacing "~0" first would turn an encoded "~01"
		// into "~1" and then wrongly into "/". Example: "~01" decodes to "~1".
		return str.replaceAll("~1", "/").replaceAll("~0", "~");
	}
    
    /**
     * Generate an empty object node to use in tree structure of Json node
     */
    public static ObjectNode newObjectNode() {
        return new ObjectNode(JsonNodeFactory.instance);
    }

    
    public static ObjectNode newObjectNode(Map<String, JsonNode> children) {
        return new ObjectNode(JsonNodeFactory.instance, children);
    }


    /**
     * Create a schema node holding only the $schema entry for the given schema version
     * 
     * @param schemaVersion
     * 			Used version
     * @return
     * 			Schema node
     */
    public static ObjectNode newEmptySchema(SchemaVersion schemaVersion) {

        ObjectNode objectNode = newObjectNode();
        // Every schema built here starts with the $schema field.
        objectNode.put($SCHEMA, schemaVersion.getVersionUrl());

        return objectNode;
    }

    /**
     * Generate a schema node with the given id
     * 
     * @param id
     * 			Schema id
     * @param schemaVersion
     * 			Used version
     * @return
     * 			Schema node
     */
    public static ObjectNode newSchema(SchemaVersion schemaVersion, String id) {

        ObjectNode objectNode = newEmptySchema(schemaVersion);

        // A null or empty id leaves the id field out.
        if (StringUtil.isNotEmpty(id)) {
    		objectNode.put(SCHEMA_ID, id);
        }

        return objectNode;
    }
    
    
    /**
     * Create a type object node that includes type values
     *  
     * @param schemaVersion 
     * @param nodeTypes
     */
    public static ObjectNode newSchema(SchemaVersion schemaVersion, NodeType... nodeTypes) {
    	// The cast makes the title overload explicit; a null title adds no title field.
    	return newSchema(schemaVersion, (String)null, nodeTypes);
    }
    
    /**
     * Create a object node that includes type values and given title
     * 
     * @param title
     * @param schemaVersion
     * @param nodeTypes
     */
    public static ObjectNode newSchema(SchemaVersion schemaVersion, String title, NodeType... nodeTypes) {
    	
    	ObjectNode objectNode = newEmptySchema(schemaVersion);

        if (StringUtil.isNotEmpty(title)) {
            objectNode.put(SCHEMA_TITLE, title);
        }

        // Null or empty nodeTypes writes no type field. One type is written as "type":"string";
        // several are written as "type":["string","null"].
        if (nodeTypes != null && nodeTypes.length > 0) {
        	
        	if (nodeTypes.length == 1) {
        		
        		// a single type is written as a plain value
        		objectNode.put(SCHEMA_TYPE, nodeTypes[0].value());
        		
        	} else {
        		
        		// multiple types are written as an array
        		ArrayNode typesArrayNode = objectNode.putArray(SCHEMA_TYPE);
        		
        		// Order is kept and duplicates are not removed.
        		for (NodeType nodeType : nodeTypes) {
        			typesArrayNode.add(nodeType.value());
        		}
        	}
        }
        
        return objectNode;
    }    

    /**
     * Generate a pointer path string, each argument represent an element in the path
     * 
     * @param args
     * @return
     * 		Pointer string
     */
    public static String newPointerString(String... args) {
        // A leading delimiter is always added, so ("a","b") gives "/a/b". Elements are not
        // escaped, so a "/" inside an element becomes an extra step unless encodeSlashesAndTildas
        // is applied first.
        return POINTER_PATH_DELIMITER.concat(StringUtil.join(POINTER_PATH_DELIMITER, args));
    }

    /**
     * Compile a pointer path string to json pointer object
     * 
     * @param args
     * @return
     * 		Json pointer
     */
    public static JsonPointer newPointer(String... args) {
        return JsonPointer.compile(newPointerString(args));
    }

    /**
     * Format a json pointer object using {@link MessageFormat} then {@link JsonPointer#compile(String)}
     * 
     * @param pattern
     * @param args
     * @return
     * 		Json pointer object
     */
    public static JsonPointer formatPointer(String pattern, String... args) {
        // MessageFormat rules apply: {0} is a placeholder and single quotes escape text.
        // "/properties/{0}" with "name" gives "/properties/name". Arguments are not escaped.
        return JsonPointer.compile(MessageFormat.format(pattern, (Object[]) args));
    }


	/**
	 * Makes a node's children fields accessible via {@linkplain Iterable}
	 * 
	 * @param jsonNode
	 */
    public static Iterable<Map.Entry<String, JsonNode>> fieldsIterable(final JsonNode jsonNode) {
        return new Iterable<Map.Entry<String, JsonNode>>() {
            public Iterator<Map.Entry<String, JsonNode>> iterator() {
                // A null node gives an empty iteration. A fresh iterator is made on each call, so
                // the Iterable can be looped more than once.
                return jsonNode != null ? jsonNode.fields() : Collections.<String, JsonNode>emptyMap().entrySet().iterator();
            }
        };
    }

	/**
	 * Writes the specified {@code treeNode} to the specified {@code outputStream}.
     *
     * The {@link DefaultPrettyPrinter} is used to indent the output.
	 *
	 * @param treeNode      the node to write to the output stream
	 * @param outputStream  the output stream to on which to write the node
	 * @throws IOException
	 */
	public static void writeNode(JsonNode treeNode, OutputStream outputStream) throws IOException {
	    JsonGenerator g = getDefaultJsonFactory().createGenerator(outputStream);
        // This uses Jackson's default pretty printer with its own line breaks, not the CRLF
        // indenter from createPrettyPrinter.
        g.useDefaultPrettyPrinter();
        try {
            g.writeTree(treeNode);
        } finally {
            // Closing flushes the generator. With the factory's default auto-close setting, it
            // also closes the caller's outputStream.
            IOUtil.closeQuietly(g);
        }
	}

    /**
     * Parses a {@code JsonNode} from the specified {@code inputStream}
     *
     * @param inputStream the stream from where the content will be parsed
     * @return the parsed {@code JsonNode}
     * @throws JsonProcessingException if an underlying parsing exception occurs
     * @throws IOException if an underlying I/O problem occurs
     */
    public static JsonNode parseNode(InputStream inputStream) throws JsonProcessingException, IOException {
        return OBJECT_MAPPER.readTree(inputStream);
    }

    /**
     * Creates a {@code PrettyPrinter} suitable for writing a single JSON document one after the other to an {@code
     * OutputStream}, properly handling long (over 64 spaces) indentation and using the same line separators as MS
     * Windows does to be more friendly.
     *
     * @return the {@code PrettyPrinter}
     */
    public static PrettyPrinter createPrettyPrinter() {
        DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
        // The same indenter serves objects and arrays, so both break lines with CRLF.
        pp.indentObjectsWith(WINDOWS_NL_INDENTER);
        pp.indentArraysWith(WINDOWS_NL_INDENTER);
        return pp;
    }

    /**
     * Returns the textual value of an attribute of a {@code JsonNode} as a {@code String}. This is usually done by
     * invoking {@code JsonNode#asText()}, except when the value of {@code JsonNode} is explicitly set to null, in
     * which case this method returns null as well.
     *
     * @param node  a {@code JsonNode}; may be null
     * @param field a String containing the name of the field; may not be null.
     * @return null if the node is null or if the correspondent attribute is explicitly set to null, otherwise the
     * textual value
     */
    public static String asText(JsonNode node, String field) {
        // get is only reached after hasNonNull, so it cannot return null here. Numbers come back
        // as text, for example "3", and containers as an empty string.
        return hasNonNull(node, field) ? node.get(field).asText() : null;
    }

    /**
     * Checks whether the specified {@code node} has a non-null attribute with the specified {@code field}.
     *
     * @param node  a {@code JsonNode}; may be null
     * @param field a String containing the name of the node attribute; may not be null.
     */
    public static boolean hasNonNull(JsonNode node, String field) {
        return node != null && node.hasNonNull(field);
    }

    /**
     * Checks whether the specified attribute of the specified {@code node} is a {@code JsonNode} of {@code boolean}
     * type with value set to {@code true}. this method returns false if such a condition is not met.
     *
     * @param node  a {@code JsonNode}; may be null
     * @param field a String containing the name of the node attribute; may not be null.
     * @return true if the {@code JsonNode} is of type {@code boolean} and with value set to true, otherwise false is
     * returned.
     */
    public static boolean asBoolean(JsonNode node, String field) {
        JsonNode attribute = path(node, field);
        // Only a real boolean true counts. A text "true" or the number 1 gives false, although
        // asBoolean alone would convert them.
        return attribute.isBoolean() && attribute.asBoolean();
    }


    /**
     * Gets the specified attribute of the specified {@code node}. If {@code node} is null,
     * then an empty {@code MissingNode} is returned.
     *
     * @param node  a {@code JsonNode}; may be null
     * @param field a String containing the name of the node attribute; may not be null.
     * @return a {@code JsonNode}; may be empty
     */
    public static JsonNode path(JsonNode node, String field) {
        // Returning MissingNode instead of null lets callers chain path calls without null checks.
        return node != null ? node.path(field) : MissingNode.getInstance();
    }

    /**
     * Removes the specified attribute from the specified {@code node}. If the attribute does not exist, then an empty
     * {@code MissingNode} is returned.
     *
     * @param node a {@code JsonNode}
     * @param field a String containing the name of the node attribute; may not be null.
     * @return a reference to the attribute; may be empty
     */
    public static JsonNode remove(JsonNode node, String field) {
        // A null node also fails this check, and the message then reads "null is not an object
        // node".
        if (node instanceof ObjectNode) {
            JsonNode attribute = ((ObjectNode) node).remove(field);
            // An absent field gives MissingNode, while a field explicitly set to JSON null returns
            // that null node.
            return attribute == null ? MissingNode.getInstance() : attribute;
        } else {
            throw new IllegalArgumentException(node + " is not an object node");
        }
    }

    /**
     * Creates a new {@link SchemaBuilder}.
     *
     * @return the created builder
     */
    public static SchemaBuilder newSchemaBuilder() {
        return new SchemaBuilderImpl();
    }

    /**
     * Creates a new {@link ObjectDefinition} of kind {@link ContentType#JSON} with the given {@code role} using a
     * provided {@code document} as the JSON schema.
     *
     * @param role
     *         the role of the definition to be created
     * @param document
     *         the JSON schema
     *
     * @return the new JSON keyed {@link ObjectDefinition}
     */
    public static ObjectDefinition newJsonDefinition(ObjectDefinitionRole role, JsonNode document) {
        // Only the side matching the role gets JSON; any other role leaves both sides NONE. The
        // schema is stored as the compact text of the document.
        if (document == null) {
            throw new IllegalArgumentException("schema is required");
        }
        return new ObjectDefinition()
                .withElementName("")
                .withInputType(role == ObjectDefinitionRole.INPUT ? ContentType.JSON : ContentType.NONE)
                .withOutputType(role == ObjectDefinitionRole.OUTPUT ? ContentType.JSON : ContentType.NONE)
                .withJsonSchema(document.toString());
    }

    /**
     * Creates a new {@link ObjectDefinition} of kind {@link ContentType#JSON} with the given {@code role} using a JSON
     * schema retrieved from a resource with the given {@code resourceName} as the JSON schema.
     *
     * @param role
     *         the role of the definition to be created
     * @param resourceName
     *         the name of the resource
     *
     * @return the new JSON keyed {@link ObjectDefinition}
     * @throws IOException
     *         if an I/O problem occurs
     */
    public static ObjectDefinition newJsonDefinitionFromResource(ObjectDefinitionRole role, String resourceName)
            throws IOException {
        return newJsonDefinition(role, loadSchemaFromResource(resourceName));
    }

    /**
     * Loads a JSON schema from a resource with the give {@code resourceName}.
     *
     * @param resourceName
     *         the name of the resource
     *
     * @return the loaded JSON schema
     * @throws IOException
     *         if an I/O problem occurs
     */
    public static JsonNode loadSchemaFromResource(String resourceName) throws IOException {
        InputStream in = null;
        try {
            in = ClassUtil.getResourceAsStream(resourceName);
            return OBJECT_MAPPER.readTree(in);
        } finally {
            IOUtil.closeQuietly(in);
        }
    }

    /**
     * Builds a JSON Schema from a {@link Buildable}.
     * <p>
     * The provided {@code root} is built as the root object of a new {@link SchemaBuilder}; only
     * {@code NodeType#OBJECT} is supported as the type of the root {@link Buildable}.
     *
     * @param root the root of the returned schema.
     * @return the schema build from {@code root}
     */
    public static JsonNode buildSchema(Buildable root) {
        // The root must be non-null and of type OBJECT; any other root type is rejected below.
        final NodeType rootType = Args.notNull(root, "null buildable").getType();
        if (rootType == NodeType.OBJECT) {
            SchemaBuilder builder = JSONUtil.newSchemaBuilder();
            buildObject(builder, root);
            return builder.getSchema();
        }
        throw new IllegalArgumentException("unsupported type: " + rootType);
    }

    private static void buildElement(ElementTypeBuilder<?> builder, Buildable node) {
        // The node is checked first and then its type, so a null type fails with a message instead
        // of a switch on null.
        switch (Args.notNull(Args.notNull(node, "null buildable").getType(), "null type")) {
            case BOOLEAN:
                builder.buildBoolean();
                break;
            case NUMBER:
                builder.buildNumber();
                break;
            case INTEGER:
                builder.buildInteger();
                break;
            case NULL:
                builder.buildNull();
                break;
            case STRING:
                builder.buildString();
                break;
            case OBJECT:
                buildObject(builder.buildObject(), node);
                break;
            case ARRAY:
                // Array items are built recursively as the array's element definition; null items
                // fail the null check on the next call.
                buildElement(builder.buildArray().buildDefinition(), node.getItems());
                break;
            default:
                throw new IllegalArgumentException("invalid type: " + node.getType());
        }
    }

    private static void buildObject(ComplexTypeBuilder<?> builder, Buildable node) {
        // Guards every object build, including the root passed from buildSchema.
        if (NodeType.OBJECT != node.getType()) {
            throw new IllegalArgumentException("invalid type: " + node.getType());
        }
        // Null properties produce an object with no properties.
        for (Map.Entry<String, Buildable> property : CollectionUtil.nullSafe(node.getProperties())) {
            buildElement(builder.buildProperty(property.getKey()), property.getValue());
        }
    }

    /**
     * Indenter that starts each line with CRLF, then two spaces per nesting level.
     */
    private static class WindowsLf2SpacesIndenter extends DefaultPrettyPrinter.NopIndenter {

        private static final long serialVersionUID = 0L;
        private static final String WINDOWS_NL = "\r\n";

        private static final int SPACE_COUNT = 64;
        private static final char[] SPACES = new char[SPACE_COUNT];
        static {
            Arrays.fill(SPACES, ' ');
        }

        @Override
        public boolean isInline() {
            // Not inline, so the generator calls writeIndentation and breaks lines.
            return false;
        }

        @Override
        // writes a constant Windows line separator instead of the system's one
        public void writeIndentation(JsonGenerator jg, int level)
                throws IOException {

            jg.writeRaw(WINDOWS_NL);
            if (level > 0) { // should we err on negative values (as there's some flaw?)
                level += level; // two chars per level
                // Spaces are written in chunks of at most SPACE_COUNT. Level 40 needs 80 spaces,
                // written as 64 and then 16. Level 32 needs exactly 64, which skips the loop and
                // is written once.
                while (level > SPACE_COUNT) {
                    jg.writeRaw(SPACES, 0, SPACE_COUNT);
                    level -= SPACES.length;
                }
                jg.writeRaw(SPACES, 0, level);
            }
        }
    }
}
