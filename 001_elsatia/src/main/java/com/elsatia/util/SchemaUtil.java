/*
 * Supplies the XML Schema tag names, attribute names and attribute values as string constants,
 * plus static factories that create schema elements on a caller's DOM Document. Every element is
 * created with createElementNS in the XML Schema namespace under a qualified name that already
 * carries the xs prefix. Most factories go through generateElWithAttr, which creates the element
 * and sets at most one identifying attribute (name, ref, base or value); the public overloads then
 * add type, occurrence, use or default attributes. Only appendSchema attaches what it creates, as
 * the document root; every other factory returns a detached element for the caller, such as
 * SchemaBuilder, to insert.
 */
package com.elsatia.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaUtil {
	/**
	 * All members are static, so the private constructor only keeps the class from being
	 * instantiated.
	 */
	private SchemaUtil() {}
	
	/**
	 * Namespace URI passed to every createElementNS call in this class; the qualified names below
	 * write the prefix out literally rather than joining SCHEMA_PREFIX and PREFIX_SEPARATOR.
	 */
	public static final String SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	public static final String SCHEMA_PREFIX = "xs";
	public static final String PREFIX_SEPARATOR = ":";
	
	public static final String ATTRIBUTE = "xs:attribute";
	public static final String ATTRIBUTE_GROUP = "xs:attributeGroup";
	/**
	 * Same value as ATTRIBUTE; the attribute factories below use this one.
	 */
	public static final String ATTR = "xs:attribute";
	public static final String ANNOTATION = "xs:annotation";
	public static final String APPINFO = "xs:appinfo";
	public static final String COMPLEX_TYPE = "xs:complexType";
	public static final String ELEMENT = "xs:element";
	public static final String ENUMERATION = "xs:enumeration";
	public static final String DEFAULT = "default";
	public static final String MAX_OCCURS = "maxOccurs";
	public static final String MIN_OCCURS = "minOccurs";
	public static final String NAME = "name";
	public static final String SCHEMA = "xs:schema";
	public static final String SEQUENCE = "xs:sequence";
	public static final String SIMPLE_TYPE = "xs:simpleType";
	public static final String RESTRICTION = "xs:restriction";
	public static final String EXTENSION = "xs:extension";
	public static final String COMPLEX_CONTENT = "xs:complexContent";
	public static final String SIMPLE_CONTENT = "xs:simpleContent";
	public static final String TYPE = "type";
	public static final String UNBOUNDED = "unbounded";
	public static final String USE = "use";
	public static final String SCHEMA_LOCATION = "schemaLocation";
	public static final String NAMESPACE = "namespace";
	public static final String IMPORT = "xs:import";
	public static final String INCLUDE = "xs:include";
	public static final String XML_NAMESPACE = "xmlns";
	public static final String TARGET_NAMESPACE = "targetNamespace";
	public static final String VALUE = "value";
	public static final String VERSION = "version";
	public static final String BASE = "base";
	public static final String REF = "ref";
	public static final String ELEMENT_FORM_DEFAULT = "elementFormDefault";
	public static final String ATTRIBUTE_FORM_DEFAULT = "attributeFormDefault";
	public static final String FORM = "form";
	
	public static final String DEFAULT_VERSION = "1.0";
	/**
	 * Occurrence and use values are strings because they are written straight into attributes;
	 * SchemaBuilder.setOccursOptionalMulti, for example, writes minOccurs="0" and
	 * maxOccurs="unbounded".
	 */
	public static final String OCCURS_ZERO = "0";
	public static final String OCCURS_ONE = "1";
	public static final String OCCURS_UNBOUNDED = "unbounded";
	public static final String USE_REQUIRED = "required";
	public static final String USE_OPTIONAL = "optional";
	public static final String FORM_QUALIFIED = "qualified";
	public static final String FORM_UNQUALIFIED = "unqualified";
	
	/**
	 * Built-in type names used as type or base attribute values, e.g. generateElement(doc, "id",
	 * TYPE_INT) yields an xs:element with name="id" and type="xs:int".
	 */
	public static final String TYPE_STRING = "xs:string";
	public static final String TYPE_DATETIME = "xs:dateTime";
	public static final String TYPE_INT = "xs:int";
	public static final String TYPE_INTEGER = "xs:integer";
	public static final String TYPE_DECIMAL = "xs:decimal";
	public static final String TYPE_DOUBLE = "xs:double";
	public static final String TYPE_SHORT = "xs:short";
	public static final String TYPE_LONG = "xs:long";
	public static final String TYPE_FLOAT = "xs:float";
	public static final String TYPE_BOOLEAN = "xs:boolean";
	
	@Deprecated
	public static Document getBlankDocument() {
		return DOMUtil.newDocument();
		
	}
	
	public static Document getBlankDocumentNS() {
		return DOMUtil.newDocumentNS();
	}

	/**
	 * Requires the document to already have a root element, because DOM's getDocumentElement
	 * returns null otherwise and the setAttribute call would then throw a NullPointerException.
	 */
	public static Document setTargetNamespace(Document doc, String uri) {
		Element el = doc.getDocumentElement();
		el.setAttribute(TARGET_NAMESPACE, uri);
		return doc;	
	}
	
	/**
	 * Returns the same document so calls can be chained.
	 */
	public static Document addNameSpace(Document doc, String prefix, String uri) {
		DOMUtil.addNamespace(doc.getDocumentElement(),prefix,uri);
		return doc;
	}
	
	@Deprecated
	public static Document getBlankSchemaDocument() {

		Document doc = getBlankDocument();
		
		appendSchema(doc,null,null,null);
		
		return doc;
	}
	
	/**
	 * Unlike the deprecated variant, this returns the xs:schema root element instead of the
	 * Document; SchemaBuilder hands this element to its base class as the starting node.
	 */
	public static Element getBlankSchemaDocumentNS() {
		return appendSchema(getBlankDocumentNS(), null, null, null);
	}
	
	/**
	 * The document must not yet have a root element, since DOM permits only one and appendChild
	 * would otherwise throw. The schema element is appended before setTargetNamespace runs because
	 * that helper finds it through getDocumentElement. The version attribute falls back to "1.0"
	 * when null, and the target namespace and its prefix are applied only for a non-blank URI, so
	 * the all-null call from getBlankSchemaDocumentNS sets version alone.
	 */
	public static Element appendSchema(Document doc, String version, String targetNamespace, String tnsPrefix) {
		Element el = doc.createElementNS(SchemaUtil.SCHEMA_NAMESPACE, SchemaUtil.SCHEMA);
		doc.appendChild(el);
		el.setAttribute(VERSION,(version != null ? version : DEFAULT_VERSION));
		if (!StringUtil.isBlank(targetNamespace))
		{
			setTargetNamespace(doc, targetNamespace);
			DOMUtil.addNamespace(el, tnsPrefix, targetNamespace);
		}
		return el;
	}
	
	/**
	 * Each attribute is written only when non-blank, so calling this with both arguments blank
	 * gives a bare xs:import.
	 */
	public static Element generateImport(Document doc, String namespace, String location) {
		Element el = doc.createElementNS(SCHEMA_NAMESPACE, SchemaUtil.IMPORT);
		if (!StringUtil.isBlank(namespace))
		{
			el.setAttribute(SchemaUtil.NAMESPACE, namespace);
		}
		if (!StringUtil.isBlank(location))
		{
			el.setAttribute(SchemaUtil.SCHEMA_LOCATION, location);
		}
		return el;
	}
	
	public static Element generateInclude(Document doc, String location) {
		Element el = doc.createElementNS(SCHEMA_NAMESPACE, SchemaUtil.INCLUDE);
		if (!StringUtil.isBlank(location))
		{
			el.setAttribute(SchemaUtil.SCHEMA_LOCATION, location);
		}
		return el;
	}
	
	public static Element generateElement(Document doc, String name) {
		return generateElement(doc, name, null, null, null);
	}
	
	public static Element generateElement(Document doc, String name, String type) {
		return generateElement(doc, name, type, null, null);
	}
	
	/**
	 * The name comes from generateElWithName and is set only when non-null; type, minOccurs and
	 * maxOccurs are set only when non-empty. Example: (doc, "item", "xs:string", "0", "unbounded")
	 * yields an xs:element with name="item", type="xs:string", minOccurs="0" and
	 * maxOccurs="unbounded".
	 */
	public static Element generateElement(Document doc, String name, String type, String minOccurs, String maxOccurs) {
		Element el = generateElWithName(doc, SchemaUtil.ELEMENT, name);
		
		if (!StringUtil.isEmpty(type)) 
		{
			el.setAttribute(TYPE,type);
		}
		if (!StringUtil.isEmpty(minOccurs)) 
		{
			el.setAttribute(SchemaUtil.MIN_OCCURS, minOccurs);
		}
		if (!StringUtil.isEmpty(maxOccurs)) 
		{
			el.setAttribute(SchemaUtil.MAX_OCCURS, maxOccurs);
		}
		
		return el;
	}
	
	public static Element generateElementRef(Document doc, String refName) {
		return generateElementRef(doc, refName, null, null);
	}
	
	public static Element generateElementRef(Document doc, String refName, String minOccurs, String maxOccurs) {
		Element el = generateElWithRef(doc, SchemaUtil.ELEMENT, refName);
		
		if (!StringUtil.isEmpty(minOccurs)) 
		{
			el.setAttribute(SchemaUtil.MIN_OCCURS, minOccurs);
		}
		if (!StringUtil.isEmpty(maxOccurs)) 
		{
			el.setAttribute(SchemaUtil.MAX_OCCURS, maxOccurs);
		}
		
		return el;
	}
	
	public static Element generateAttribute(Document doc, String name, String type) {
		return generateAttribute(doc, name, type, null, null);
	}
	
	/**
	 * Unlike the name, the type attribute is set without checking its value, while use and default
	 * are skipped only when null, so an empty string is still written.
	 */
	public static Element generateAttribute(Document doc, String name, String type, String use, String def) {
		Element el = generateElWithName(doc, SchemaUtil.ATTR, name);
		el.setAttribute(SchemaUtil.TYPE, type);

		if (use != null) 
		{
			el.setAttribute(SchemaUtil.USE,use);
		}
		
		if (def != null)
		{
			el.setAttribute(SchemaUtil.DEFAULT,def);
		}
		
		return el;
	}
	
	public static Element generateAttributeRef(Document doc, String refName) {
		return generateAttributeRef(doc, refName, null, null);
	}
	
	/**
	 * Same rules as generateAttribute, except that the element is identified by ref and has no
	 * type attribute.
	 */
	public static Element generateAttributeRef(Document doc, String refName, String use, String def) {
		Element el = generateElWithRef(doc, SchemaUtil.ATTR, refName);
		
		if (use != null) 
		{
			el.setAttribute(SchemaUtil.USE,use);
		}
		
		if (def != null)
		{
			el.setAttribute(SchemaUtil.DEFAULT,def);
		}
		
		return el;
	}
	
	/**
	 * The bare container elements get no attributes; the caller appends their children, e.g.
	 * through SchemaBuilder.appendAppinfo after appendAnnotation.
	 */
	public static Element generateAnnotation(Document doc) {
		return doc.createElementNS(SCHEMA_NAMESPACE, SchemaUtil.ANNOTATION);
	}
	
	public static Element generateAppinfo(Document doc) {
		return doc.createElementNS(SCHEMA_NAMESPACE, SchemaUtil.APPINFO);
	}

	public static Element generateSequence(Document doc) {
		return doc.createElementNS(SCHEMA_NAMESPACE, SchemaUtil.SEQUENCE);
	}
	
	/**
	 * Passing null leaves out the name attribute, which suits a type nested directly inside an
	 * xs:element.
	 */
	public static Element generateComplexType(Document doc) {
		return generateComplexType(doc, null);
	}
	
	public static Element generateAttributeGroup(Document doc) {
		return generateAttributeGroup(doc, null);
	}
	
	public static Element generateAttributeGroup(Document doc, String name) {
		return generateElWithName(doc, ATTRIBUTE_GROUP, name);
	}

	public static Element generateComplexType(Document doc, String name) {
		return generateElWithName(doc, COMPLEX_TYPE, name);
	}

	public static Element generateSimpleType(Document doc, String name) {
		return generateElWithName(doc, SIMPLE_TYPE, name);
	}
	
	public static Element generateRestriction(Document doc, String baseName) {
		return generateElWithBase(doc, RESTRICTION, baseName);
	}
	
	public static Element generateExtension(Document doc, String baseName) {
		return generateElWithBase(doc, EXTENSION, baseName);
	}
	
	/**
	 * The enumerated literal goes in the value attribute, e.g. "RED" yields xs:enumeration
	 * value="RED".
	 */
	public static Element generateEnumeration(Document doc, String value) {
		return generateElWithAttr(doc, ENUMERATION, SchemaUtil.VALUE, value);
	}
	
	public static Element generateComplexContent(Document doc) {
		return doc.createElementNS(SCHEMA_NAMESPACE, SchemaUtil.COMPLEX_CONTENT);
	}
	
	public static Element generateSimpleContent(Document doc) {
		return doc.createElementNS(SCHEMA_NAMESPACE, SchemaUtil.SIMPLE_CONTENT);
	}
	
	private static Element generateElWithName(Document doc, String elTypeName, String name) {
		return generateElWithAttr(doc, elTypeName, NAME, name);
	}
	
	private static Element generateElWithBase(Document doc, String elTypeName, String baseName) {
		return generateElWithAttr(doc, elTypeName, BASE, baseName);
	}
	
	private static Element generateElWithRef(Document doc, String elTypeName, String refName) {
		return generateElWithAttr(doc, elTypeName, REF, refName);
	}
	
	/**
	 * Shared path for the name, base, ref and value factories: the element is created in the
	 * schema namespace, and the single attribute is added only when its value is non-null, so a
	 * null name produces an element with no name attribute.
	 */
	private static Element generateElWithAttr(Document doc, String elTypeName, String attrTypeName, String attr) {
		Element el = doc.createElementNS(SCHEMA_NAMESPACE, elTypeName);
		if (attr != null)
		{
			el.setAttribute(attrTypeName, attr);
		}
		return el;
	}
}
