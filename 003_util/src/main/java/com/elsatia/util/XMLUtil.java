package com.elsatia.util;

import com.elsatia.util.io.FastStringReader;
import com.elsatia.util.io.FastStringWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import org.apache.xerces.util.XMLChar;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Various XML helpers.
 */
public class XMLUtil {
    private static final Logger LOG = LogUtil.getLogger(XMLUtil.class);

    /**
     * Transformer property value "yes".
     */
    public static final String TRANSFORMER_PROP_YES = "yes";

    /**
     * Transformer property value "no".
     */
    public static final String TRANSFORMER_PROP_NO = "no";

    private static final String DEFAULT_ELEMENT_NAME = "element";
    /**
     * Group 1 captures only a leading digit. With "_$1" a leading digit gets an underscore in
     * front, and every other non-alphanumeric character becomes a single "_", because the
     * unmatched group inserts nothing. Example: "1a-b c" becomes "_1a_b_c". \p{Alnum} covers ASCII
     * only here, so non-ASCII letters are replaced as well.
     */
    private static final Pattern CLEANSE_ELEMENT_PATTERN = Pattern.compile("^([\\p{Digit}])|[^\\p{Alnum}]");
    private static final String CLEANSE_REPLACEMENT = "_$1";

    /**
     * The character to use in place of illegal XML characters.
     * This is the official Unicode REPLACEMENT CHARACTER (U+FFFD)
     */
    public static final char ILLEGAL_CHAR_REPLACEMENT = 0xfffd;

    /**
     * Key read by Apache-based transformers; it is set only when indent is positive.
     */
    private static final String APACHE_TRANSFORMER_INDENT_AMOUNT_PROPERTY = "{http://xml.apache.org/xslt}indent-amount";

    private static final String ACCESS_EXTERNAL_DTD = XMLConstants.ACCESS_EXTERNAL_DTD;
    private static final String ACCESS_EXTERNAL_SCHEMA = XMLConstants.ACCESS_EXTERNAL_SCHEMA;
    private static final String ACCESS_EXTERNAL_STYLESHEET = XMLConstants.ACCESS_EXTERNAL_STYLESHEET;

    private static final String EXTERNAL_ACCESS_DISABLED = "";

    public static final String ENABLE_ALL_SCHEMA_ACCESS = "all";
    public static final String ENABLE_FILE_SCHEMA_ACCESS = "file";

    /**
     * Shared by all callers. Each newValidatorHandler call returns a fresh handler, so no handler
     * state carries from one parse to the next.
     */
    private static final Schema SIMPLE_SCHEMA = new BasicSchema() {
        @Override
        public ValidatorHandler newValidatorHandler() {
            return new SimpleValidatorHandler();
        }
    };

    /**
     * TransformerFactory instances are not meant for concurrent use, so each thread builds and
     * keeps its own, with secure processing turned on. If initialValue throws, ThreadLocal stores
     * nothing, and the next get on that thread tries again.
     */
    private static final ThreadLocal<TransformerFactory> _transformerFactory = new ThreadLocal<TransformerFactory>() {
        @Override
        protected TransformerFactory initialValue() {
            TransformerFactory tf = TransformerFactory.newInstance();
            // A rejected feature or attribute surfaces as IllegalStateException from
            // getTransformerFactory, never as a factory with fewer restrictions.
            try {
                tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

                // The following property does not exist prior to 1.7 and will trigger an exception if set
                if (SystemUtil.JAVA_VERSION.isAtLeast(SystemUtil.JavaVersion.JAVA_7)) {
                    // Disable external access to anything
                    tf.setAttribute(ACCESS_EXTERNAL_DTD, EXTERNAL_ACCESS_DISABLED); // no support for DTDs in transformation input currently
                    tf.setAttribute(ACCESS_EXTERNAL_STYLESHEET, EXTERNAL_ACCESS_DISABLED); // disable xsl imports/includes/dtd definitions.
                }
                return tf;
            } catch (TransformerException te) {
                // Should never happen.
                throw new IllegalStateException(te);
            }
        }
    };

    /**
     * Holds no mutable state, so one instance is shared by every caller that passes no logger.
     */
    private static final ErrorHandler DEFAULT_STRICT_ERROR_HANDLER = new StrictErrorHandler(null);

    /**
     * Every external entity resolves to empty input, so its content is read as nothing instead of
     * being fetched from the system ID.
     */
    public static final EntityResolver DISABLED_ENTITY_RESOLVER = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicID, String systemID) {
            // If we don't provide an input source, the parser will attempt
            // to resolve the data according to the systemID...which introduces a security vulnerability.
            if (LOG.isLoggable(Level.FINE)) {
                // The guard skips building the list when FINE logging is off.
                LOG.fine("Ignoring external xml entities from: " + Arrays.asList(publicID, systemID));
            }
            // Just return an input source with an empty stream
            return new InputSource(StreamUtil.EMPTY_STREAM);
        }
    };

    /**
     * StAX counterpart of the SAX resolver, installed by newInputFactory.
     */
    public static final XMLResolver DISABLED_STAX_ENTITY_RESOLVER = new XMLResolver() {
        @Override
        public Object resolveEntity(String publicID, String systemID, String baseURI,
                                     String namespace) throws XMLStreamException {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Ignoring external xml entities from: " + Arrays.asList(publicID, systemID, baseURI, namespace));
            }
            // Just return empty input stream (per spec).
            return StreamUtil.EMPTY_STREAM;
        }
    };

    /**
     * @return Shared thread-local instance of TransformerFactory.
     */
    public static TransformerFactory getTransformerFactory() {
        return _transformerFactory.get();
    }

    /**
     * A new Transformer is made on each call from this thread's factory. A blank charset leaves
     * the transformer's default output encoding. An indent of 0 or less turns indenting off.
     */
    public static Transformer createTransformer(int indent, boolean omitXMLDeclaration, String charset) throws TransformerException {
        Transformer transformer = getTransformerFactory().newTransformer();
        if (!StringUtil.isBlank(charset)) {
            transformer.setOutputProperty(OutputKeys.ENCODING, charset);
        }
        // Both keys are set: the standard one only switches indenting on. Example: indent 4 gives
        // indent-amount "4".
        if (indent > 0) {
            transformer.setOutputProperty(OutputKeys.INDENT, TRANSFORMER_PROP_YES);
            // Indent amount property understood by Apache transformers.
            transformer.setOutputProperty(APACHE_TRANSFORMER_INDENT_AMOUNT_PROPERTY, String.valueOf(indent));
        } else {
            transformer.setOutputProperty(OutputKeys.INDENT, TRANSFORMER_PROP_NO);
        }
        if (omitXMLDeclaration) {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, TRANSFORMER_PROP_YES);
        } else {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, TRANSFORMER_PROP_NO);
        }
        return transformer;
    }

    /**
     * Converts a string into a valid element name.
     *
     * @param s the string
     *
     * @return a valid element name
     */
    public static String convertToValidElementName(String s) {
        return convertToValidElementName(s, DEFAULT_ELEMENT_NAME);
    }

    /**
     * Converts a string into a valid element name.
     *
     * @param s the string
     * @param defaultName the default value
     *
     * @return a valid element name
     */
    public static String convertToValidElementName(String s, String defaultName) {
        if (StringUtil.isEmpty(s)) {
            return defaultName;
        }
        // Empty input returns defaultName as given, without passing it through the pattern. Any
        // other result holds only ASCII letters, digits and underscores and never starts with a
        // digit. It is not checked with isValidElementName.
        return CLEANSE_ELEMENT_PATTERN.matcher(s).replaceAll(CLEANSE_REPLACEMENT);
    }

    public static boolean isValidElementName(String s) {
        if (StringUtil.isEmpty(s)) {
            return false;
        }
        return XMLChar.isValidName(s);
    }

    public static String prettyPrintXML(Node node) throws TransformerException {
        return printXML(node, 2, false);
    }

    /**
     * Output goes to a Writer, so no bytes are encoded here. The charset name only tells the
     * transformer what to declare.
     */
    public static String printXML(Node node, int indent, boolean omitXMLDeclaration) throws TransformerException {
        FastStringWriter writer = null;
        try {
            writer = new FastStringWriter();
            encodeXML(node, indent, omitXMLDeclaration, Charset.defaultCharset().name(), new StreamResult(writer));
            // The text is read before the finally block closes the writer.
            return writer.toString();
        } finally {
            IOUtil.closeQuietly(writer);
        }
    }

    public static String printXML(Node node, int indent, boolean omitXMLDeclaration, String charset) throws TransformerException {
        FastStringWriter writer = null;
        try {
            writer = new FastStringWriter();
            encodeXML(node, indent, omitXMLDeclaration, charset, new StreamResult(writer));
            return writer.toString();
        } finally {
            IOUtil.closeQuietly(writer);
        }
    }

    /**
     * No indenting, and the XML declaration is kept.
     */
    public static InputStream encodeTempXML(Node node) throws TransformerException, IOException {
        return encodeTempXML(node, 0, false);
    }

    public static InputStream encodeTempXML(Node node, String charset) throws TransformerException, IOException {
        TempOutputStream tmpOut = null;
        try {
            tmpOut = new TempOutputStream();  // this will release resources automatically after stream is closed
            encodeXML(node, 0, false, charset, new StreamResult(tmpOut));
            // toInputStream runs before the finally block closes tmpOut. If the transform fails,
            // tmpOut is still closed and nothing is returned.
            return tmpOut.toInputStream();
        } finally {
            IOUtil.closeQuietly(tmpOut);
        }
    }

    public static InputStream encodeTempXML(Node node, int indent, boolean omitXMLDeclaration) throws TransformerException, IOException {
        return encodeTempXML(new DOMSource(node), indent, omitXMLDeclaration);
    }

    public static InputStream encodeTempXML(Source source, int indent, boolean omitXMLDeclaration) throws TransformerException, IOException {
        TempOutputStream tmpOut = null;
        try {
            tmpOut = new TempOutputStream();
            // A null encoding leaves the transformer's default.
            encodeXML(source, indent, omitXMLDeclaration, null, new StreamResult(tmpOut));
            return tmpOut.toInputStream();
        } finally {
            IOUtil.closeQuietly(tmpOut);
        }
    }

    /**
     * Encodes an xml node onto the given output stream.
     * This method will not close the output stream.
     *
     * @param node to encode
     * @param indent the amount of indentation.
     * @param omitXMLDeclaration whether to omit the xml declaration.
     * @param out the output stream to encode to.
     *
     * @throws TransformerException
     * @throws IOException
     */
    public static void encodeXML(Node node, int indent, boolean omitXMLDeclaration, OutputStream out) throws TransformerException, IOException {
        // The stream is flushed but never closed here; it stays owned by the caller.
        encodeXML(node, indent, omitXMLDeclaration, null, new StreamResult(out));
        out.flush();
    }

    public static void encodeXML(Node node, int indent, boolean omitXMLDeclaration, String encoding, Result result) throws TransformerException {
        encodeXML(new DOMSource(node), indent, omitXMLDeclaration, encoding, result);
    }

    public static void encodeXML(Source source, int indent, boolean omitXMLDeclaration, String encoding, Result result) throws TransformerException {
        Transformer transformer = createTransformer(indent, omitXMLDeclaration, encoding);
        transformer.transform(source, result);
    }

    public static Document parseXML(String xmlContent) throws SAXException, IOException {
        return parseXML(xmlContent, null, null);
    }

    public static Document parseXML(String xmlContent, Schema schema, Logger logger) throws SAXException, IOException {
        // The content is already characters, so any encoding named in its declaration has no
        // effect on decoding.
        return parseXML(new InputSource(new FastStringReader(xmlContent)), schema, logger);
    }

    public static Document parseXML(InputStream in) throws SAXException, IOException {
        return parseXML(in, null, null);
    }

    public static Document parseXML(InputStream in, Schema schema, Logger logger) throws SAXException, IOException {
        // The parser works out the encoding from the bytes. The stream is not closed here.
        return parseXML(new InputSource(in), schema, logger);
    }

    /**
     * Parses XML using a threadsafe document builder and no schema.
     *
     * @param in the input source
     *
     * @return the parsed document
     *
     * @throws SAXException the SAX exception
     * @throws IOException the IO exception
     */
    public static Document parseXML(InputSource in) throws SAXException, IOException {
        return parseXML(in, null, null);
    }

    /**
     * Parses XML using a threadsafe document builder and an optional schema for validation.
     *
     * @param in the input source
     * @param schema the schema to use for validation.
     * @param logger the logger to use for any (exception) problems reading.
     *
     * @return the parsed document
     *
     * @throws SAXException the SAX exception
     * @throws IOException the IO exception
     */
    public static Document parseXML(InputSource in, Schema schema, Logger logger) throws SAXException, IOException {
        // A builder is obtained for each call; schema and logger may both be null.
        DocumentBuilder db = DOMUtil.newDocumentBuilderNS(schema, logger);
        return db.parse(in);
    }

    /**
     * Create a new schema factory with secure processing enabled, external DTD access disabled and
     * all external schema access allowed.
     */
    public static SchemaFactory createSchemaFactory() {
        return createSchemaFactory(ENABLE_ALL_SCHEMA_ACCESS);
    }

    /**
     * Create a new schema factory with secure processing enabled and external DTD access disabled. This method differs from
     * {@link #createSchemaFactory()} by selectively allowing local file access when using the {@code ENABLE_FILE_SCHEMA_ACCESS} option.
     *
     * @param externalSchemaAccess Specify if subsequent schemas invoked via import or include statements are allowed. Valid options
     * are {@code ENABLE_ALL_SCHEMA_ACCESS} and {@code ENABLE_FILE_SCHEMA_ACCESS}.
     */
    public static SchemaFactory createSchemaFactory(String externalSchemaAccess) {
        // The JDK's own factory: the xercesImpl on the class path (for XMLChar) would be found first
        // and rejects the properties below.
        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory", null);
        try {
            sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

            // The following property does not exist prior to 1.7 and will trigger an exception if set
            if (SystemUtil.JAVA_VERSION.isAtLeast(SystemUtil.JavaVersion.JAVA_7)) {
                sf.setProperty(ACCESS_EXTERNAL_DTD, EXTERNAL_ACCESS_DISABLED); // no support for DTDs in schemas currently. Selective access supported for LSInputs.
                // The value is passed on unchecked. If the factory rejects it, the SAXException
                // becomes IllegalStateException.
                sf.setProperty(ACCESS_EXTERNAL_SCHEMA, externalSchemaAccess);
                // There is no external stylesheet access disabled method for resolving xsd imports/includes.
            }
            return sf;
        } catch (SAXException te) {
            // Should never happen.
            throw new IllegalStateException(te);
        }
    }

    /**
     * Loads an xml schema from the provided file.
     *
     * @param schemaFile the xml schema.
     *
     * @return the generated xml schema.
     *
     * @throws SAXException
     */
    public static Schema loadSchema(File schemaFile) throws SAXException {
        // Uses ENABLE_ALL_SCHEMA_ACCESS for imports and includes.
        return createSchemaFactory().newSchema(schemaFile);
    }

    /**
     * Loads an xml schema from the provided url using the default external access configuration.
     *
     * @param schemaUrl the xml schema.
     *
     * @return the generated xml schema.
     *
     * @throws SAXException if the schema cannot be loaded.
     */
    public static Schema loadSchema(URL schemaUrl) throws SAXException {
        return createSchemaFactory().newSchema(schemaUrl);
    }

    /**
     * Loads an xml schema from the provided url with a custom configuration.
     *
     * @param schemaUrl the xml schema.
     * @param externalSchemaAccess Specify if subsequent schemas invoked via import or include statements are allowed. Valid options
     * are {@code ENABLE_ALL_SCHEMA_ACCESS} and {@code ENABLE_FILE_SCHEMA_ACCESS}.
     *
     * @return the generated xml schema.
     *
     * @throws SAXException if the schema cannot be loaded.
     */
    public static Schema loadSchema(URL schemaUrl, String externalSchemaAccess) throws SAXException {
        return createSchemaFactory(externalSchemaAccess).newSchema(schemaUrl);
    }

    /**
     * Load an XML Schema from the resources path
     * @param resourceName the schema name
     * @return the Schema document
     * @throws IOException
     * @throws SAXException
     */
    public static Document loadSchemaFromResource(String resourceName) throws IOException, SAXException {
        // Returns the schema as a parsed DOM Document, not a Schema, and parses it without
        // validation. The stream is closed in every case.
        InputStream inputStream = null;
        try {
            inputStream = ClassUtil.getResourceAsStream(resourceName);
            return XMLUtil.parseXML(inputStream);
        } finally {
            IOUtil.closeQuietly(inputStream);
        }
    }

    /**
     * Converts any invalid XML chars found within the string into Unicode REPLACEMENT CHARACTER
     * @param input string to convert to legal XML.
     * @return the converted string if it contains invalid XML characters.
     * @see XMLChar
     * @see #convertToLegalString(String) 
     */
    public static String legalize(final String input) {
        // When no character is invalid, the same instance is returned with nothing allocated.
        // Empty input is returned unchanged.
        if (StringUtil.isEmpty(input)) {
            return input;
        }
        
        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);
            if (XMLChar.isInvalid(c)) {
                return convertToLegalString(input);
            }
        }
        
        return input;
    }
    
    /**
     * Convert a string containing invalid XML characters into a string containing only valid XML characters.
     * @param input the string to convert.
     * @return the converted string.
     */
    private static String convertToLegalString(final String input) {
        // Each char maps to exactly one char, so the output length always equals the input length.
        final StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            sb.append(XMLChar.isValid(c) ? c : ILLEGAL_CHAR_REPLACEMENT);
        }
        return sb.toString();
    }
    /**
     * Gets the value of the named attribute of a node.
     * @param n the node
     * @param attrName the name of the attribute
     * @return the attribute value, or null if the node has no such attribute
     */
    public static String getAttribute(Node n, String attrName) {
        // getAttributes is null for DOM nodes other than elements, so n must be an Element or this
        // throws NullPointerException.
        Node item = n.getAttributes().getNamedItem(attrName);
        if (item != null) {
            return item.getNodeValue();
        }
        return null;
    }

    /**
     * Finds an attribute of a start element by name.
     * @param start the start element
     * @param attrName the name of the attribute
     * @return the attribute value, or null if the element has no such attribute
     */
    public static String getAttribute(StartElement start, QName attrName) {
        Attribute attribute = start.getAttributeByName(attrName);
        return attribute != null ? attribute.getValue() : null;
    }

    public static String getAttribute(StartElement start, String attrName) {
        // The QName has no namespace, so only unprefixed, namespace-less attributes match. A name
        // such as "x:a" finds nothing.
        return getAttribute(start, new QName(attrName));
    }

    /**
     * A fast iterator to iterate over a node list without the need to create arrays.
     * @param nl to iterate over.
     * @return a fast (immutable) iterator to iterate over a node list without the need to create arrays.
     * @deprecated Use instead {@link DOMUtil#nodeListIterable(NodeList)}
     */
    @Deprecated
    public static Iterable<Node> nodeListIterable(final NodeList nl) {
        return DOMUtil.nodeListIterable(nl);
    }
    
    /**
     * Creates a new secure XML SAX parser factory.
     * @return the factory.
     */
    public static SAXParserFactory newSAXParserFactory() {
        // Each feature must be accepted by the platform's parser factory. Any one that is rejected
        // makes this method throw IllegalStateException instead of returning a factory without
        // that restriction.
        final SAXParserFactory sbf = SAXParserFactory.newInstance();
        try {
            sbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            sbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return sbf;
        } catch (ParserConfigurationException pce) {
            throw new IllegalStateException(pce);
        } catch (SAXException se) {
            throw new IllegalStateException(se);
        }
    }

    /**
     * Creates a new secure XML SAX parser factory that has namespace awareness enabled.
     * @return the factory.
     */
    public static SAXParserFactory newSAXParserFactoryNS() {
        SAXParserFactory spf = XMLUtil.newSAXParserFactory();
        // Each call returns a new factory, so this setting does not leak to other callers.
        spf.setNamespaceAware(true);
        return spf;
    }

    /**
     * Creates a new StAX XML input factory.
     * @return the factory.
     */
    public static XMLInputFactory newInputFactory() {
        // DTD support and external entities are both turned off. The resolver also answers any
        // entity that still gets resolved with empty input.
        XMLInputFactory inFact = XMLInputFactory.newInstance();

        // Prevent XXE attacks by setting the following values.
        inFact.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inFact.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inFact.setProperty(XMLInputFactory.RESOLVER, DISABLED_STAX_ENTITY_RESOLVER);

        return inFact;
    }

    /**
     * Creates a new StAX XML output factory.
     * @return the factory.
     */
    public static XMLOutputFactory newOutputFactory() {
        return XMLOutputFactory.newInstance();
    }

    public static XMLEventFactory newEventFactory() {
        return XMLEventFactory.newInstance();
    }

    /**
     * Any exception on close is swallowed, runtime ones included. StAX close does not close the
     * underlying stream, which stays with the caller.
     */
    public static void closeQuietly(XMLEventReader r) {
        if (r != null) {
            try {
                r.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public static void closeQuietly(XMLStreamReader r) {
        if (r != null) {
            try {
                r.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public static void closeQuietly(XMLEventWriter w) {
        if (w != null) {
            try {
                w.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public static void closeQuietly(XMLStreamWriter w) {
        if (w != null) {
            try {
                w.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * @return an ErrorHandler that throws a SAXException for all errors (warnings are ignored)
     */
    public static ErrorHandler createStrictErrorHandler() {
        return DEFAULT_STRICT_ERROR_HANDLER;
    }

    public static ErrorHandler createStrictErrorHandler(Logger logger) {
        // Null gives the shared handler, which drops warnings. A logger gives a new handler for
        // each call.
        return logger != null ? new StrictErrorHandler(logger) : DEFAULT_STRICT_ERROR_HANDLER;
    }

    /**
     * @return a shared schema for providing minimal validation of a parsed stream.
     * This involves throwing an InvalidXMLCharacterException for invalid characters.
     *
     * This optimizes several parsing operations by avoiding the need
     * to build a Document before validation can be applied.
     */
    public static Schema basicSchema() {
        return SIMPLE_SCHEMA;
    }

    /**
     * @return a schema for providing minimal validation of a parsed stream in front of the delegate.
     * This involves throwing an InvalidXMLCharacterException for invalid characters, then
     * passing through to the delegate handler for additional validation, if applicable.
     *
     * This optimizes several parsing operations by avoiding the need
     * to build a Document before minimal validation can be applied.
     */
    public static Schema basicSchema(Schema delegate) {
        // Null gives the shared simple schema. A schema that is already a BasicSchema is returned
        // as is, so wrapping twice never validates the same text twice. Any other schema gets a
        // fresh wrapper that checks characters before the delegate sees them.
        if (delegate == null) {
            return SIMPLE_SCHEMA;
        }
        if (delegate instanceof BasicSchema) {
            return delegate;
        }
        return new WrapperBasicSchema(delegate);
    }

    /**
     * Only the slice [start, start + length) is checked. The exception text quotes that whole
     * slice, not just the bad character.
     */
    private static void validateText(char ch[], int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (!XMLChar.isValid(c)) {
                throw createInvalidCharException(c, new String(ch, start, length));
            }
        }
    }

    /**
     * A null attribute value is skipped rather than failing.
     */
    private static void validateText(final String cs) throws SAXException {
        if (cs == null) {
            return;
        }
        final int len = cs.length();
        for (int i = 0; i < len; i++) {
            char c = cs.charAt(i);
            if (!XMLChar.isValid(c)) {
                throw createInvalidCharException(c, cs);
            }
        }
    }

    private static InvalidXMLCharacterException createInvalidCharException(char c, Object str) {
        // The code is hex in lower case with no padding. Example: c = 0x1F gives "Invalid
        // character (0x1f)".
        return new InvalidXMLCharacterException("Invalid character (0x" + Integer.toHexString(c) + ") '" + c + "' in text '" + str + "'");
    }

    /**
     * Only attribute values are checked; attribute names pass through.
     */
    private static void validateAttributes(Attributes attrs) throws SAXException {
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                validateText(attrs.getValue(i));
            }
        }
    }

    /**
     * Only handler-based validation is offered. newValidator always throws, so these schemas work
     * only where the consumer calls newValidatorHandler, and basicSchema relies on this type to
     * detect them.
     */
    private static abstract class BasicSchema extends Schema {
        /**
         * @return not supported.
         */
        @Override
        public Validator newValidator() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class WrapperBasicSchema extends BasicSchema {
        private final Schema _delegate;

        private WrapperBasicSchema(Schema delegate) {
            super();
            this._delegate = delegate;
        }

        @Override
        public ValidatorHandler newValidatorHandler() {
            // A new delegate handler is created for each wrapper, so the two are always paired one
            // to one.
            return new WrapperValidatorHandler(_delegate.newValidatorHandler());
        }
    }

    /**
     * Checks character data and attribute values only. Element and attribute names, ignorable
     * whitespace and processing instructions are passed on unchecked. When no content handler is
     * set, events are checked and then dropped.
     */
    private static final class SimpleValidatorHandler extends ValidatorHandler {
        private ContentHandler _ch;
        private ErrorHandler _eh;
        private LSResourceResolver _rr;
        private Locator _loc;

        @Override
        public void setContentHandler(ContentHandler receiver) {
            this._ch = receiver;
            // The locator and the content handler can arrive in either order. Replaying a saved
            // locator here means the receiver gets it even when it is attached after parsing has
            // started.
            if (_loc != null && _ch != null) {
                _ch.setDocumentLocator(_loc);
            }
        }

        @Override
        public ContentHandler getContentHandler() {
            return _ch;
        }

        @Override
        public void setErrorHandler(ErrorHandler errorHandler) {
            this._eh = errorHandler;
        }

        @Override
        public ErrorHandler getErrorHandler() {
            return _eh;
        }

        @Override
        public void setResourceResolver(LSResourceResolver resourceResolver) {
            this._rr = resourceResolver;
        }

        @Override
        public LSResourceResolver getResourceResolver() {
            return _rr;
        }

        @Override
        public TypeInfoProvider getTypeInfoProvider() {
            // This is a validation handler only, so (should) throw exceptions for invalid xml.
            return null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Validation runs before forwarding, so the receiver never sees text holding an
            // invalid character. The first bad character ends the parse with an exception.
            XMLUtil.validateText(ch, start, length);
            if (_ch != null) {
                _ch.characters(ch, start, length);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            if (_ch != null) {
                _ch.endDocument();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (_ch != null) {
                _ch.endElement(uri, localName, qName);
            }
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            if (_ch != null) {
                _ch.endPrefixMapping(prefix);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (_ch != null) {
                _ch.ignorableWhitespace(ch, start, length);
            }
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            if (_ch != null) {
                _ch.processingInstruction(target, data);
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            // We need to delay setting the locator on the content handler
            // because the content handler can change via the builder.
            this._loc = locator;
            if (_ch != null) {
                _ch.setDocumentLocator(_loc);
            }
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            if (_ch != null) {
                _ch.skippedEntity(name);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            if (_ch != null) {
                _ch.startDocument();
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            XMLUtil.validateAttributes(attrs);
            if (_ch != null) {
                _ch.startElement(uri, localName, qName, attrs);
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            if (_ch != null) {
                _ch.startPrefixMapping(prefix, uri);
            }
        }
    }

    private static final class WrapperValidatorHandler extends ValidatorHandler {
        private final ValidatorHandler _delegate;

        private WrapperValidatorHandler(ValidatorHandler delegate) {
            this._delegate = delegate;
        }

        @Override
        public void setContentHandler(ContentHandler receiver) {
            _delegate.setContentHandler(receiver);
        }

        @Override
        public ContentHandler getContentHandler() {
            return _delegate.getContentHandler();
        }

        @Override
        public void setErrorHandler(ErrorHandler errorHandler) {
            _delegate.setErrorHandler(errorHandler);
        }

        @Override
        public ErrorHandler getErrorHandler() {
            return _delegate.getErrorHandler();
        }

        @Override
        public void setResourceResolver(LSResourceResolver resourceResolver) {
            _delegate.setResourceResolver(resourceResolver);
        }

        @Override
        public LSResourceResolver getResourceResolver() {
            return _delegate.getResourceResolver();
        }

        @Override
        public TypeInfoProvider getTypeInfoProvider() {
            return _delegate.getTypeInfoProvider();
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // The check runs before the delegate, so the delegate schema only ever validates text
            // whose characters are all legal.
            validateText(ch, start, length);
            _delegate.characters(ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException {
            _delegate.endDocument();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            _delegate.endElement(uri, localName, qName);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            _delegate.endPrefixMapping(prefix);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            _delegate.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            _delegate.processingInstruction(target, data);
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            _delegate.setDocumentLocator(locator);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            _delegate.skippedEntity(name);
        }

        @Override
        public void startDocument() throws SAXException {
            _delegate.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            XMLUtil.validateAttributes(attrs);
            _delegate.startElement(uri, localName, qName, attrs);
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            _delegate.startPrefixMapping(prefix, uri);
        }

        @Override
        public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
            return _delegate.getFeature(name);
        }

        @Override
        public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
            _delegate.setFeature(name, value);
        }

        @Override
        public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
            return _delegate.getProperty(name);
        }

        @Override
        public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
            _delegate.setProperty(name, value);
        }
    }

    /**
     * Warnings never stop parsing; they are logged only when a logger was given. Errors and fatal
     * errors are rethrown, so parsing stops at the first one.
     */
    public static final class StrictErrorHandler implements ErrorHandler {
        private final Logger _logger;

        public StrictErrorHandler(Logger logger) {
            this._logger = logger;
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            if (_logger != null) {
                LogUtil.warning(_logger, "Validation warning: " + exception, exception);
            }
        }

        @Override
        public void error(SAXParseException exception) throws SAXException {
            // The original SAXParseException is rethrown, so its line and column stay with it.
            throw exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    }
}
