/*
 * Serializes DOM nodes and other XML sources to text, parses streams into DOM documents, loads W3C
 * XML Schemas, and replaces or rejects characters that XML cannot hold. Every serialization
 * overload ends in encodeXML(Source, ...), which builds a new Transformer through
 * createTransformer and writes into a Result: a StringWriter, a TempOutputStream or the caller's
 * stream. basicSchema returns Schema objects whose ValidatorHandler checks each text chunk and
 * attribute value for invalid XML characters and throws InvalidXMLCharacterException on the first
 * one. It passes the remaining SAX events either to the content handler or to the handler of a
 * wrapped schema. These schemas support only newValidatorHandler; newValidator throws.
 */
package com.elsatia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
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
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Utility class for XML operations.
 *
 */
public class XMLUtil {
	
	/**
	 * XML transformer property, yes 
	 */
	public static final String TRANSFORMER_PROP_YES = "yes";
	
	/**
	 * XML transformer property, no
	 */
	public static final String TRANSFORMER_PROP_NO = "no";

	private static final String DEFAULT_ELEMENT_NAME = "element";
	
	/**
	 * Two alternatives: the first matches a digit at the start of the name and captures it in
	 * group 1; the second matches any single non-alphanumeric character and leaves group 1
	 * unmatched. \p{Alnum} and \p{Digit} cover ASCII only here, so accented letters are also
	 * replaced.
	 */
	private static final Pattern CLEANSE_ELEMENT_PATTERN = Pattern.compile("^([\\p{Digit}])|[^\\p{Alnum}]");
	/**
	 * With group 1 unmatched, Java substitutes nothing for $1. A leading digit therefore becomes
	 * "_" plus the digit, and every other match becomes a lone "_".
	 */
	private static final String CLEANSE_REPLACEMENT = "_$1";
	
	/**
	 * Used by legalize in place of each character that is not valid in XML text.
	 */
	public static final char ILLEGAL_CHAR_REPLACEMENT = '\uFFFD';
	
	// Apache specific properties that work in some JVM versions to invoke the Transformer to indent the XML text.
	private static final String APACHE_TRANSFORMER_INDENT_AMOUNT_PROPERTY = "{http://xml.apache.org/xslt}indent-amount";
	
	/**
	 * TransformerFactory creates xform objects. It does not appear to be thread safe to try to create new objects,
	 * so we have a TransmormerFactory per thread.
	 */
	private static final ThreadLocal<TransformerFactory> _transformerFactory = new ThreadLocal<TransformerFactory>() {
		@Override
		protected TransformerFactory initialValue() {
			return TransformerFactory.newInstance();
		}
	};
	/**
	 * Returns the calling thread's factory; each thread gets its own, created on that thread's
	 * first call.
	 */
	public static TransformerFactory getTransformerFactory() {
		return _transformerFactory.get();
	}
	
	/**
	 * Create a transformer with properties from the general XML serialization API.
	 * 
	 * @param indent	number of spaces to indent pretty printed items
	 * @param omitXMLDeclaration	omit XML header declaration: <?xml ...?>
	 * @return xform
	 * @throws TransformerException 
	 */
	public static Transformer createTransformer(int indent, boolean omitXMLDeclaration, String charset) throws TransformerException {
		// A new Transformer is made on every call, so the returned object belongs to the caller
		// alone.
		Transformer xform = getTransformerFactory().newTransformer();
		// A blank or null charset leaves the transformer's default output encoding. encodeTempXML
		// and encodeXML(Node, ..., OutputStream) always pass null.
		if (!StringUtil.isBlank(charset)) {
			xform.setOutputProperty(OutputKeys.ENCODING, charset);
		}
		// Only a positive indent turns indentation on; zero or a negative value turns it off. For
		// example, indent 2 sets INDENT to "yes" and the indent-amount property to "2".
		if (indent > 0) {
			xform.setOutputProperty(OutputKeys.INDENT, TRANSFORMER_PROP_YES);
			xform.setOutputProperty(APACHE_TRANSFORMER_INDENT_AMOUNT_PROPERTY, String.valueOf(indent));
		} else {
			xform.setOutputProperty(OutputKeys.INDENT, TRANSFORMER_PROP_NO);
		}
		if (omitXMLDeclaration) {
			xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, TRANSFORMER_PROP_YES);
		} else {
			xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, TRANSFORMER_PROP_NO);
		}
		return xform;
	}// createTransformer
	
	/**
	 * Falls back to "element" when the name is null or empty.
	 */
	public static String convertToValidElementName(String name) {
		return convertToValidElementName(name, DEFAULT_ELEMENT_NAME);
	}// convertToValidElementName
	
	// Prefixes a leading digit with '_' and replaces every non-alphanumeric character with '_'.
	public static String convertToValidElementName(String name, String defaultName) {
		// The default name is returned as given and is not passed through the cleansing pattern.
		if (StringUtil.isEmpty(name)) {
			return defaultName;
		}
		// Worked example: "1st-name" becomes "_1st_name", because the leading digit gets an
		// underscore in front and the hyphen becomes an underscore.
		return CLEANSE_ELEMENT_PATTERN.matcher(name).replaceAll(CLEANSE_REPLACEMENT);
	}// convertToValidElementName
	
	/**
	 * Format XML in a readable format with the default charset encoding and indenting.
	 * 
	 * @param node	DOM document, part of a document, document fragment.
	 * @return whitespace adjusted XML document string
	 * @throws TransformerException
	 */
	public static String prettyPrintXML(Node node) throws TransformerException {
		// Uses a two-space indent and keeps the XML declaration.
		return printXML(node, 2, false);
	}// prettyPrintXML
	
	public static String printXML(Node node, int indent, boolean omitXMLDeclaration) throws TransformerException {
		StringWriter out = null;
		try {
			out = new StringWriter();
			// The platform default charset is only written into the XML declaration; the
			// StringWriter receives characters, so no bytes are encoded here.
			encodeXML(node, indent, omitXMLDeclaration, Charset.defaultCharset().name(), new StreamResult(out));
			return out.toString();
		} finally {
			IOUtil.closeQuietly(out);
		}
	}// printXML
	
	/**
	 * Encode a node as XML and return an input stream over a temporary buffer.
	 * 
	 * @param node
	 * @return input stream from temp buffer or file if large
	 * @throws TransformerException 
	 */
	public static InputStream encodeTempXML(Node node) throws TransformerException, IOException {
		// Indent 0 gives unindented output, and the XML declaration is kept.
		return encodeTempXML(node, 0, false);
	}// encodeTempXML
		
	public static InputStream encodeTempXML(Node node, int indent, boolean omitXMLDeclaration) throws TransformerException, IOException {
		return encodeTempXML(new DOMSource(node), indent, omitXMLDeclaration);
	}// encodeTempXML
	
	public static InputStream encodeTempXML(Source xml, int indent, boolean omitXMLDeclaration) throws TransformerException, IOException {
		TempOutputStream tout = null;
		try {
			tout = new TempOutputStream();
			// A null charset leaves the transformer's default encoding for the bytes written to
			// the temp stream.
			encodeXML(xml, indent, omitXMLDeclaration, null, new StreamResult(tout));
			// The input stream is taken from tout before the finally block closes tout.
			return tout.toInputStream();
		} finally {
			IOUtil.closeQuietly(tout);
		}
	}// encodeTempXML
	
	public static void encodeXML(Node node, int indent, boolean omitXMLDeclaration, OutputStream out) throws TransformerException, IOException {
		// A null charset uses the transformer's default encoding. The caller's stream is flushed
		// after the transform but not closed, so the caller still owns it.
		encodeXML(node, indent, omitXMLDeclaration, null, new StreamResult(out));
		out.flush();
	}// encodeXML
	
	public static void encodeXML(Node node, int indent, boolean omitXMLDeclaration, String charset, Result out) throws TransformerException {
		encodeXML(new DOMSource(node), indent, omitXMLDeclaration, charset, out);
	}// encodeXML
	
	public static void encodeXML(Source xml, int indent, boolean omitXMLDeclaration, String charset, Result out) throws TransformerException {
		Transformer xform = createTransformer(indent, omitXMLDeclaration, charset);
		// The transformer is used for this single transform and then dropped; xml may be any JAXP
		// Source, not only a DOMSource.
		xform.transform(xml, out);
	}// encodeXML
	
	/**
	 * Parse simply wraps the basics.
	 * 
	 * @param in
	 * @return document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document parseXML(InputStream in) throws SAXException, IOException {
		return parseXML(new InputSource(in));
	}// parseXML
	
	public static Document parseXML(InputSource input) throws SAXException, IOException {
		try {
			// A new DocumentBuilder is made from DOMUtil's factory on each call. Parse errors
			// surface as SAXException or IOException, while a ParserConfigurationException is
			// wrapped in an unchecked RuntimeException.
			return DOMUtil.newDocumentBuilderFactoryNS().newDocumentBuilder().parse(input);
		} catch (ParserConfigurationException e) {
			// should never get hit if coded correctly.
			throw new RuntimeException(e);
		}
	}// parseXML
	/**
	 * Create a W3C XML Schema factory.
	 * 
	 * @return schema factory
	 */
	public static SchemaFactory createSchemaFactory() {
		// Each call makes a new factory, so callers never share one.
		return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
	}// createSchemaFactory
	
	public static Schema loadSchema(File schemaFile) throws SAXException {
		return createSchemaFactory().newSchema(schemaFile);
	}// loadSchema
	
	public static Schema loadSchema(URL schemaUrl) throws SAXException {
		return createSchemaFactory().newSchema(schemaUrl);
	}// loadSchema
	
	/**
	 * Replace all illegal xml text characters with the unicode replacement character \uFFFD.
	 * 
	 * @param input	string to legalize
	 * @return legal string
	 */
	public static String legalize(String input) {
		// Null and empty strings are returned as they are.
		if (StringUtil.isEmpty(input)) return input;
		
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			if (XMLChar.isInvalid(ch)) {
				return convertToLegalString(input);
			}
		}
		return input;
	}// legalize

	private static String convertToLegalString(String input) {
		// Output length always equals input length, because each character maps to exactly one
		// character.
		StringBuilder builder = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			if (XMLChar.isValid(ch)){
				builder.append(ch);
			} else {
				builder.append(ILLEGAL_CHAR_REPLACEMENT);
			}
		}
		return builder.toString();
	}
	
	public static String getAttribute(Node n, String attrName) {
		// n should be an element: it must provide an attribute map. An attribute that is absent
		// gives null.
		Node attrNode = n.getAttributes().getNamedItem(attrName);
		if (attrNode != null) {
			return attrNode.getNodeValue();
		}
		return null;
	}// getAttribute
	
	/**
	 * Allows using the for each Java 5 language feature with NodeList
	 * 
	 * @param nl
	 * @return iterable
	 * 
	 * @deprecated see nodeListIterable in DOMUtil
	 */
	@Deprecated
	public static Iterable<Node> nodeListIterable(NodeList nl) {
		return DOMUtil.nodeListIterable(nl);
	}// nodeListIterable
	
	public static Schema basicSchema() {
		// Returns one shared instance that only checks characters and does no schema validation.
		return SIMPLE_SCHEMA;
	}// basicSchema
	
	public static Schema basicSchema(Schema delegate) {
		// A null delegate gives the shared character-only schema. A schema already of this kind is
		// returned as is, so its checks are not stacked twice. Any other schema is wrapped so its
		// handlers get the character checks in front.
		if (delegate == null) {
			return SIMPLE_SCHEMA;
		}
		else if (delegate instanceof BasicSchema) {
			return delegate;
		} else {
			return new WrapperBasicSchema(delegate);
		}
	}// basicSchema
	
	/*
	 * The schema holds no state and creates a new handler per call, so it is safe to share it.
	 */
	private static final Schema SIMPLE_SCHEMA = new BasicSchema() {
		@Override
		public ValidatorHandler newValidatorHandler() {
			// Each call returns a new handler, so parses never share handler state.
			return new SimpleValidatorHandler();
		}// newValidatorHandler
	};
	
	/**
	 * Marks the schemas made here, which basicSchema(Schema) tests for. Only the ValidatorHandler
	 * (SAX) path works; the Validator API is refused.
	 */
	private static abstract class BasicSchema extends Schema {
		@Override
		public Validator newValidator() {
			throw new UnsupportedOperationException();
		}// newValidator
	}
	
	private static final class WrapperBasicSchema extends BasicSchema {
		private final Schema _delegate;

		private WrapperBasicSchema(Schema delegate) {
			super();
			_delegate = delegate;
		}// constructor(Schema)
		
		@Override
		public ValidatorHandler newValidatorHandler() {
			// Every handler the delegate schema creates gets its own wrapper, so delegate
			// validation and the character checks run together.
			return new WrapperValidatorHandler(_delegate.newValidatorHandler());
		}// newValidatorHandler
	}
	
	/**
	 * Performs no schema validation: it checks characters and attribute values, then forwards
	 * events to the content handler when one is set.
	 */
	private static final class SimpleValidatorHandler extends ValidatorHandler {
		private ContentHandler _ch;
		private ErrorHandler _eh;
		private LSResourceResolver _rr;
		/**
		 * The locator is kept so that a content handler set after setDocumentLocator still
		 * receives it (see setContentHandler).
		 */
		private Locator _loc;
		
		@Override
		public void setContentHandler(ContentHandler receiver) {
			_ch = receiver;
			if (_loc != null && _ch != null) {
				_ch.setDocumentLocator(_loc);
			}
		}// setContentHandler
		
		@Override
		public ContentHandler getContentHandler() {
			return _ch;
		}// getContentHandler
		
		@Override
		public void setErrorHandler(ErrorHandler errorHandler) {
			_eh = errorHandler;
		}// setErrorHandler
		
		@Override
		public ErrorHandler getErrorHandler() {
			return _eh;
		}// getErrorHandler
		
		@Override
		public void setResourceResolver(LSResourceResolver resourceResolver) {
			_rr = resourceResolver;
		}// setResourceResolver
		
		@Override
		public LSResourceResolver getResourceResolver() {
			return _rr;
		}// getResourceResolver
		
		@Override
		public TypeInfoProvider getTypeInfoProvider() {
			// Returns null because no schema types are known to this handler.
			return null;
		}// getTypeInfoProvider
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// The check runs before forwarding, so text with an invalid character throws and never
			// reaches the content handler.
			XMLUtil.validateText(ch, start, length);
			// Without a content handler, events are checked and then dropped; every forwarding
			// method follows this rule.
			if (_ch != null) _ch.characters(ch, start, length);
		}// characters
		
		@Override
		public void endDocument() throws SAXException {
			if (_ch != null) _ch.endDocument();
		}// endDocument
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (_ch != null) _ch.endElement(uri, localName, qName);
		}// endElement
		
		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
			if (_ch != null) _ch.endPrefixMapping(prefix);
		}// endPrefixMapping
		
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			// Ignorable whitespace is forwarded without a character check.
			if (_ch != null) _ch.ignorableWhitespace(ch, start, length);
		}// ignorableWhitespace
		
		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			if (_ch != null) _ch.processingInstruction(target, data);
		}// processingInstruction
		
		@Override
		public void setDocumentLocator(Locator locator) {
			_loc = locator;
			if (_ch != null) _ch.setDocumentLocator(_loc);
		}// setDocumentLocator
		
		@Override
		public void skippedEntity(String name) throws SAXException {
			if (_ch != null) _ch.skippedEntity(name);
		}// skippedEntity
		
		@Override
		public void startDocument() throws SAXException {
			if (_ch != null) _ch.startDocument();
		}// startDocument
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			// Only attribute values are checked; element and attribute names are passed through
			// unchecked.
			XMLUtil.validateAttributes(attrs);
			if (_ch != null) _ch.startElement(uri, localName, qName, attrs);
		}// startElement
		
		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			if (_ch != null) _ch.startPrefixMapping(prefix, uri);
		}// startPrefixMapping
		
	}// SimpleValidatorHandler
	
	/**
	 * Adds the character and attribute checks in front of a delegate handler, which does the real
	 * schema validation. All other calls, including features and properties, go straight to the
	 * delegate.
	 */
	private static final class WrapperValidatorHandler extends ValidatorHandler {
		private final ValidatorHandler _delegate;
		
		private WrapperValidatorHandler(ValidatorHandler delegate) {
			super();
			_delegate = delegate;
		}// constructor(ValidatorHandler)

		@Override
		public void setContentHandler(ContentHandler receiver) {
			_delegate.setContentHandler(receiver);
		}// setContentHandler
		
		@Override
		public ContentHandler getContentHandler() {
			return _delegate.getContentHandler();
		}// getContentHandler
		
		@Override
		public void setErrorHandler(ErrorHandler errorHandler) {
			_delegate.setErrorHandler(errorHandler);
		}// setErrorHandler
		
		@Override
		public ErrorHandler getErrorHandler() {
			return _delegate.getErrorHandler();
		}// getErrorHandler
		
		@Override
		public void setResourceResolver(LSResourceResolver resourceResolver) {
			_delegate.setResourceResolver(resourceResolver);
		}// setResourceResolver
		
		@Override
		public LSResourceResolver getResourceResolver() {
			return _delegate.getResourceResolver();
		}// getResourceResolver
		
		@Override
		public TypeInfoProvider getTypeInfoProvider() {
			return _delegate.getTypeInfoProvider();
		}// getTypeInfoProvider
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// The check runs before the delegate sees the text, so an invalid character throws
			// even if the delegate's schema would allow it.
			XMLUtil.validateText(ch, start, length);
			_delegate.characters(ch, start, length);
		}// characters
		
		@Override
		public void endDocument() throws SAXException {
			_delegate.endDocument();
		}// endDocument
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			_delegate.endElement(uri, localName, qName);
		}// endElement
		
		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
			_delegate.endPrefixMapping(prefix);
		}// endPrefixMapping
		
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			_delegate.ignorableWhitespace(ch, start, length);
		}// ignorableWhitespace
		
		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			_delegate.processingInstruction(target, data);
		}// processingInstruction
		
		@Override
		public void setDocumentLocator(Locator locator) {
			_delegate.setDocumentLocator(locator);
		}// setDocumentLocator
		
		@Override
		public void skippedEntity(String name) throws SAXException {
			_delegate.skippedEntity(name);
		}// skippedEntity
		
		@Override
		public void startDocument() throws SAXException {
			_delegate.startDocument();
		}// startDocument
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			// Attribute values are checked before the delegate validates the element.
			XMLUtil.validateAttributes(attrs);
			_delegate.startElement(uri, localName, qName, attrs);
		}// startElement
		
		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			_delegate.startPrefixMapping(prefix, uri);
		}// startPrefixMapping
		
		@Override
		public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
			return _delegate.getFeature(name);
		}// getFeature
		
		@Override
		public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
			_delegate.setFeature(name, value);
		}// setFeature
		
		@Override
		public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
			return _delegate.getProperty(name);
		}// getProperty
		
		@Override
		public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
			_delegate.setProperty(name, value);
		}// setProperty
		
	}// WrapperValidatorHandler
	
	private static void validateText(char[] ch, int start, int length) throws SAXException {
		// Only the slice from start to start + length is checked. The error message quotes that
		// slice, which may be only part of a text node, because SAX can split text across several
		// characters() calls.
		for (int i = start; i < (start + length); i++) {
			char c = ch[i];
			if (!XMLChar.isValid(c)) {
				throw createInvalidCharException(c, new String(ch, start, length));
			}
		}// for
	}// validateText
	
	private static void validateText(String str) throws SAXException {
		// A null value is skipped rather than rejected.
		if (str == null) return;
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (!XMLChar.isValid(c)) {
				throw createInvalidCharException(c, str);
			}
		}// for
	}// validateText
	
	private static InvalidXMLCharacterException createInvalidCharException(char c, Object str) {
		// The message gives the character's hex code, the character and the text it came from. For
		// example, char 0x1 gives "Invalid character (0x1) ...".
		return new InvalidXMLCharacterException("Invalid character (0x" + Integer.toHexString(c) + ") '" + c + "' in text '" + str + "'");
	}// createInvalidCharException
	
	private static void validateAttributes(Attributes attrs) throws SAXException {
		if (attrs == null) return;
		// Each attribute value is checked by index; the first invalid character throws, and later
		// attributes are not checked.
		for (int i = 0; i < attrs.getLength(); i++) {
			validateText(attrs.getValue(i));
		}// for
	}// validateAttributes
	
	
}// XMLUtil
