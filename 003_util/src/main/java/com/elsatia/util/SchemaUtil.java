package com.elsatia.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility methods for working with the schema object model
 */
public class SchemaUtil {
    // Standard namespaces used for xml document generation.
	public static final String SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    /**
     * Every qualified-name constant below is built from this prefix. Changing it renames all
     * generated schema elements, e.g. ELEMENT becomes "<prefix>:element", while their namespace
     * stays SCHEMA_NAMESPACE.
     */
    public static final String SCHEMA_PREFIX = "xs";

    public static final String SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String SCHEMA_INSTANCE_PREFIX = "xsi";
    public static final String PREFIX_SEPARATOR = ":";
	
	/**
	 * This uses the instance prefix, so it only resolves where "xsi" is bound to
	 * SCHEMA_INSTANCE_NAMESPACE.
	 */
	public static final String ATTRIBUTE_XSI_TYPE = SCHEMA_INSTANCE_PREFIX + PREFIX_SEPARATOR + "type";
	
	public static final String ATTRIBUTE = SCHEMA_PREFIX + PREFIX_SEPARATOR + "attribute";
	public static final String ATTRIBUTE_GROUP = SCHEMA_PREFIX + PREFIX_SEPARATOR + "attributeGroup";
	/**
	 * This is the same "xs:attribute" string as ATTRIBUTE. The attribute generators use this one.
	 */
	public static final String ATTR = SCHEMA_PREFIX + PREFIX_SEPARATOR + "attribute";
	public static final String ANNOTATION = SCHEMA_PREFIX + PREFIX_SEPARATOR + "annotation";
	public static final String APPINFO = SCHEMA_PREFIX + PREFIX_SEPARATOR + "appinfo";
	public static final String COMPLEX_TYPE = SCHEMA_PREFIX + PREFIX_SEPARATOR + "complexType";
	public static final String ELEMENT = SCHEMA_PREFIX + PREFIX_SEPARATOR + "element";
	public static final String ENUMERATION = SCHEMA_PREFIX + PREFIX_SEPARATOR + "enumeration";
	/**
	 * Unprefixed constants like this one are attribute names written with plain setAttribute, so
	 * they carry no namespace.
	 */
	public static final String DEFAULT = "default";
	public static final String MAX_OCCURS = "maxOccurs";
	public static final String MIN_OCCURS = "minOccurs";
	public static final String NAME = "name";
	public static final String SCHEMA = SCHEMA_PREFIX + PREFIX_SEPARATOR + "schema";
	public static final String SEQUENCE = SCHEMA_PREFIX + PREFIX_SEPARATOR + "sequence";
	public static final String ALL = SCHEMA_PREFIX + PREFIX_SEPARATOR + "all";
	public static final String SIMPLE_TYPE = SCHEMA_PREFIX + PREFIX_SEPARATOR + "simpleType";
	public static final String RESTRICTION = SCHEMA_PREFIX + PREFIX_SEPARATOR + "restriction";
	public static final String EXTENSION = SCHEMA_PREFIX + PREFIX_SEPARATOR + "extension";
	public static final String COMPLEX_CONTENT = SCHEMA_PREFIX + PREFIX_SEPARATOR + "complexContent";
	public static final String SIMPLE_CONTENT = SCHEMA_PREFIX + PREFIX_SEPARATOR + "simpleContent";
	public static final String TYPE = "type";
	public static final String UNBOUNDED = "unbounded";
	public static final String USE = "use";
	public static final String SCHEMA_LOCATION = "schemaLocation";
	public static final String NAMESPACE = "namespace";
	public static final String IMPORT = SCHEMA_PREFIX + PREFIX_SEPARATOR + "import";
	public static final String INCLUDE = SCHEMA_PREFIX + PREFIX_SEPARATOR + "include";
	public static final String XML_NAMESPACE = "xmlns";
	public static final String TARGET_NAMESPACE = "targetNamespace";
	public static final String VALUE = "value";
	public static final String VERSION = "version";
	public static final String BASE = "base";
	public static final String REF = "ref";
	public static final String ELEMENT_FORM_DEFAULT = "elementFormDefault";
	public static final String ATTRIBUTE_FORM_DEFAULT = "attributeFormDefault";
	public static final String FORM = "form";
	
	/**
	 * This is the value appendSchema writes when no version is given.
	 */
	public static final String DEFAULT_VERSION = "1.0";
	
	// xs:minOccurs ==> Defines the minimum number of times an element 
	//must occur within its parent element. Default is 1
	public static final String OCCURS_ZERO = "0";
	/**
	 * Occurrence limits are kept as strings because they are copied directly into
	 * minOccurs/maxOccurs attribute values. OCCURS_UNBOUNDED equals UNBOUNDED.
	 */
	public static final String OCCURS_ONE = "1";
	public static final String OCCURS_UNBOUNDED = "unbounded";
	
	// xs:use ==> The use attribute can have one of the values: optional, prohibited, or required.
	// Default is optional
	public static final String USE_REQUIRED = "required";
	public static final String USE_OPTIONAL = "optional";
	
	public static final String FORM_QUALIFIED = "qualified";
	public static final String FORM_UNQUALIFIED = "unqualified";
	
	public static final String TYPE_STRING = SCHEMA_PREFIX + PREFIX_SEPARATOR + "string";
	public static final String TYPE_DATETIME = SCHEMA_PREFIX + PREFIX_SEPARATOR + "dateTime";
	public static final String TYPE_INT = SCHEMA_PREFIX + PREFIX_SEPARATOR + "int";
	public static final String TYPE_INTEGER = SCHEMA_PREFIX + PREFIX_SEPARATOR + "integer";
	public static final String TYPE_DECIMAL = SCHEMA_PREFIX + PREFIX_SEPARATOR + "decimal";
	public static final String TYPE_DOUBLE = SCHEMA_PREFIX + PREFIX_SEPARATOR + "double";
	public static final String TYPE_SHORT = SCHEMA_PREFIX + PREFIX_SEPARATOR + "short";
	public static final String TYPE_LONG = SCHEMA_PREFIX + PREFIX_SEPARATOR + "long";
	public static final String TYPE_FLOAT = SCHEMA_PREFIX + PREFIX_SEPARATOR + "float";
	public static final String TYPE_BOOLEAN = SCHEMA_PREFIX + PREFIX_SEPARATOR + "boolean";
	public static final String TYPE_DATE = SCHEMA_PREFIX + PREFIX_SEPARATOR + "date";
	public static final String TYPE_TIME = SCHEMA_PREFIX + PREFIX_SEPARATOR + "time";
	public static final String TYPE_BASE64BINARY = SCHEMA_PREFIX + PREFIX_SEPARATOR + "base64Binary";
	
	/**
	 * This class holds only static members and is never instantiated.
	 */
	private SchemaUtil() {}
	
    /**
     * Returns a blank w3c document using the default DocumentBuilder. 
     * 
     * @return
     */
    @Deprecated
    public static Document getBlankDocument() {
    	return com.elsatia.util.DOMUtil.newDocument();
    }
    

    /**
     * Returns a blank w3c document using the default DocumentBuilder.  This w3c document
     * will have namesapce support.
     * 
     * @return
     */
    public static Document getBlankDocumentNS() {
    	return com.elsatia.util.DOMUtil.newDocumentNS();
    }
    
    /**
     * Associates the targetNamespaceURI with the document by sets the attribute to
     * targetNamespace in the document root.
     * 
     * @param doc
     * @param targetNamespaceURI
     * 
     * @return The original documents augmented by the addition of the targetNamespace
     */
    public static Document setTargetNamespace(Document doc, String targetNamespaceURI) {
    	// getDocumentElement() is null when the document has no root element. The document must
    	// already have one, for example from appendSchema, or the next line fails.
    	Element el = doc.getDocumentElement();
        // The attribute is set without a namespace and replaces any earlier targetNamespace on the
        // root.
        el.setAttribute(TARGET_NAMESPACE, targetNamespaceURI);
        return doc;
    }
    
    /**
     * Associates the namespace declaration with the given document.  If the namespace URI references
     * the targetNamespace URI, then {@link #setTargetNamespace(Document, String)} should be called.
     * 
     * @param doc
     * @param namespacePrefix
     * @param namespaceURI
     * @return
     */
    public static Document addNameSpace(Document doc, String namespacePrefix, String namespaceURI) {
    	// Like setTargetNamespace, this needs a document that already has a root element.
    	DOMUtil.addNamespace(doc.getDocumentElement(), namespacePrefix,  namespaceURI);
    	return doc;    	
    }

    /**
     * 
     * Returns a blank w3c document using the default DocumentBuilder with the schema element tag and necessary namespace 
     * declarations. The following is the result:
     * 
     * <?xml version="1.0" encoding="UTF-8" standalone="no"?>
     *	<xs:schema version="1.0"
     *      xmlns:xs="http://www.w3.org/2001/XMLSchema">
     *	</xs:schema>
     *
     * Does not set targeNamespace.
     * 
     * @see #setTargetNamespace(Document, String)
     * @return
     */
    @Deprecated
    public static Document getBlankSchemaDocument() {
        Document doc = getBlankDocument();
        appendSchema(doc, null, null, null);
        return doc;
    }
    
    /**
     * getBlankSchemaDocument using a namespace aware document.
     * 
     * @return
     * 
     * @see #getBlankSchemaDocument()
     */
    public static Element getBlankSchemaDocumentNS() {    	
        // This returns the schema element, not the Document. Use getOwnerDocument() to reach the
        // document.
        return appendSchema(SchemaUtil.getBlankDocumentNS(), null, null, null);
    }

    /**
     * Appends the schema Element to the given document and sets the version, target namespace and target namespace prefix.
     *  
     * @param doc
     * @param version the schema version.  If null, version defaults to 1.0.
     * @param targetNamespace
     * @param targetNamespacePrefix  
     * 
     * @return <?xml version="1.0" encoding="UTF-8" standalone="no"?>
     *	<xs:schema version="1.0"
     *      xmlns:xs="http://www.w3.org/2001/XMLSchema"
     *      xmlns:ns2="new_namespace"
     *      targetNamespace="new_namespace"
     *	</xs:schema>
     */
    public static Element appendSchema(Document doc, String version,  String targetNamespace, String targetNamespacePrefix) {
    	
    	// The qualified name "xs:schema" supplies the prefix, and SCHEMA_NAMESPACE supplies the
    	// namespace URI.
    	Element el = doc.createElementNS(SCHEMA_NAMESPACE, SCHEMA);
        // The schema element must be attached before setTargetNamespace runs, because that method
        // reads doc.getDocumentElement(). A Document accepts only one element child, so calling
        // this on a document that already has a root makes DOM throw a HIERARCHY_REQUEST_ERR
        // DOMException.
        doc.appendChild(el);
        // Only null falls back to DEFAULT_VERSION. An empty string is written as version="".
        el.setAttribute(VERSION, version != null ? version : DEFAULT_VERSION);
        
        // A blank targetNamespace skips both the targetNamespace attribute and the prefix
        // declaration, so targetNamespacePrefix is then ignored. For example, ("ns2",
        // "new_namespace") adds xmlns:ns2="new_namespace" and targetNamespace="new_namespace".
        if (!StringUtil.isBlank(targetNamespace)) {
        	setTargetNamespace(doc, targetNamespace);
        	DOMUtil.addNamespace(el, targetNamespacePrefix, targetNamespace);
        }
            
        return el;
    }
    
    
    /**
     * Generates an "Import" xsd object.
     * 
     * @param doc
     * @param namespace
     * @param schemaLocation
     * @return
     */
    public static Element generateImport(Document doc, String namespace, String schemaLocation) {
        // A blank namespace or location leaves that attribute off, producing an import without it.
        Element el = doc.createElementNS(SCHEMA_NAMESPACE, IMPORT);
        if (!StringUtil.isBlank(namespace)) {
        	el.setAttribute(NAMESPACE, namespace);
        }
        if (!StringUtil.isBlank(schemaLocation)) {
        	el.setAttribute(SCHEMA_LOCATION, schemaLocation);
        }
        return el;
    }
    
    /**
     * Generates an "Include" xsd object.
     * 
     * @param doc
     * @param schemaLocation
     * @return
     */
    public static Element generateInclude(Document doc, String schemaLocation) {
        Element el = doc.createElementNS(SCHEMA_NAMESPACE, INCLUDE);
        if (!StringUtil.isBlank(schemaLocation)) {
        	el.setAttribute(SCHEMA_LOCATION, schemaLocation);
        }
        return el;
    }
    
    /**
     * Generates an "Element" xsd object.
     * 
     * @param doc
     * @param elementName
     * @return
     */
    public static Element generateElement(Document doc, String elementName) {
    	// Passing nulls leaves type, minOccurs and maxOccurs unset, so schema defaults apply.
    	return generateElement(doc, elementName, null, null, null);
    }
    
    /** 
     * Generates an "Element" xsd object with a specified type.
     * 
     * @param doc
     * @param elementName
     * @param elementType
     * @return
     */
    public static Element generateElement(Document doc, String elementName, String elementType) {
    	return generateElement(doc, elementName, elementType, null, null);
    }

    /** 
     * Generates an "Element" xsd object with a specified type and minOccurs and maxOccurs
     * values.
     *
     * @param doc
     * @param elementName
     * @param elementType 
     * @param minOccurs
     * @param maxOccurs
     * @return
     */
    public static Element generateElement(Document doc, String elementName, String elementType, String minOccurs, String maxOccurs) {
		
        // A null name produces an element without a name attribute.
        Element el = generateElWithName(doc, ELEMENT, elementName);
        
        // type, minOccurs and maxOccurs are copied verbatim. OCCURS_ZERO and OCCURS_UNBOUNDED give
        // minOccurs="0" maxOccurs="unbounded".
        if (!StringUtil.isEmpty(elementType)) {
        	el.setAttribute(TYPE, elementType);
        }
        
        if (!StringUtil.isEmpty(minOccurs)) {
        	el.setAttribute(MIN_OCCURS, minOccurs);
        }
        
        if (!StringUtil.isEmpty(maxOccurs)) {
        	el.setAttribute(MAX_OCCURS, maxOccurs);
        }
        
        return el;
    }
    
    /**
     * Generates an "Element" reference xsd object. These are supported by complexTypes to
     * typedElements defined above (or below) the reference element.
     * 
     * @param doc
     * @param elementRef
     * @return
     */
    public static Element generateElementRef(Document doc, String elementRef) {
    	return generateElementRef(doc, elementRef, null, null);
    }
    
    /**
     * Generates an "Element" reference xsd object. These are supported by complexTypes to
     * typedElements defined above (or below) the reference element.  This method sets the minOccurs and
     * maxOccurs values.
     * 
     * @param doc
     * @param elementRef
     * @param minOccurs
     * @param maxOccurs
     * @return
     */
    public static Element generateElementRef(Document doc, String elementRef, String minOccurs, String maxOccurs) {
		
        // The ref form carries no type, because the referenced declaration supplies it.
        Element el = generateElWithRef(doc, ELEMENT, elementRef);
        
        if (!StringUtil.isEmpty(minOccurs)) {
        	el.setAttribute(MIN_OCCURS, minOccurs);
        }
        
        if (!StringUtil.isEmpty(maxOccurs)) {
        	el.setAttribute(MAX_OCCURS, maxOccurs);
        }
        
        return el;
    }
    
    
    
    /** Generates an "Attribute" xsd object.
     * 
     * @param doc
     * @param attributeName
     * @param attributeType
     * 
     * @return
     */
    public static Element generateAttribute(Document doc, String attributeName, String attributeType) {
    	return generateAttribute(doc, attributeName, attributeType, null, null);
    }
    
    /** 
     * Generates an "Attribute" xsd object.
     * 
     * @param doc
     * @param attributeName
     * @param attributeType
     * @param attributeUse "optional" or "required"
     * @param attributeDefault
     * 
     * @return
     */
    public static Element generateAttribute(Document doc, String attributeName, String attributeType, String attributeUse, String attributeDefault) {

        Element el = generateElWithName(doc, ATTR, attributeName);
        // Unlike use and default, type is set on every call.
        el.setAttribute(TYPE, attributeType);
        
        // The null checks mean an empty string is still written as use="" or default="".
        if(attributeUse != null) {
        	el.setAttribute(USE, attributeUse);
        }
        
        if(attributeDefault != null) {
        	el.setAttribute(DEFAULT, attributeDefault);
        }
        
        return el;
    }
    
    /**
     * Generates an "Attribute" reference xsd object.
     * 
     * @param doc
     * @param attributeRef
     * @return
     */
    public static Element generateAttributeRef(Document doc, String attributeRef) {
    	return generateAttributeRef(doc, attributeRef, null, null);
    }
    
    /**
     * Generates an "Attribute" reference xsd object with "use" and "default" attributes.
     * 
     * @param doc
     * @param attributeRef
     * @param attributeUse "optional" or "required"
     * @param attributeDefault
     * @return
     */
    public static Element generateAttributeRef(Document doc, String attributeRef, String attributeUse, String attributeDefault) {

        Element el = generateElWithRef(doc, ATTR, attributeRef);
        
        if(attributeUse != null) {
        	el.setAttribute(USE, attributeUse);
        }
        
        if(attributeDefault != null) {
        	el.setAttribute(DEFAULT, attributeDefault);
        }
        
        return el;
    }


    /**
     * Generates an "Annotation" xsd object.
     * 
     * @param doc
     * @return
     */
    public static Element generateAnnotation(Document doc) {
        // This returns a bare element. The caller appends appinfo or documentation children.
        return doc.createElementNS(SCHEMA_NAMESPACE, ANNOTATION);
    }
    
    /**
     * Generates an "Appinfo" xsd object.
     * 
     * @param doc
     * @return
     */
    public static Element generateAppinfo(Document doc) {
        return doc.createElementNS(SCHEMA_NAMESPACE, APPINFO);
    }

    /** 
     * Generates a "Sequence" xsd object.
     * 
     * @param doc
     * @return
     */
    public static Element generateSequence(Document doc) {
        return doc.createElementNS(SCHEMA_NAMESPACE, SEQUENCE);
    }

    /**
     * Generates an "ALl" xsd object.
     * 
     * @param doc
     * @return
     */
    public static Element generateAll(Document doc) {
        return doc.createElementNS(SCHEMA_NAMESPACE, ALL);
    }
    
    /**
     * Generates an unnamed "ComplexType" xsd object.
     * 
     * @param doc
     * @return
     */
    public static Element generateComplexType(Document doc) {
    	// A null name leaves the name attribute off, giving an anonymous complex type.
    	return generateComplexType(doc, null);
    }
    
    /**
     * Generates an "Attribute Group" xsd object.
     * 
     * @param doc
     * @return
     */
    public static Element generateAttributeGroup(Document doc) {
        // A null name leaves the name attribute off.
        return generateAttributeGroup(doc, null);
    }

    /**
     * Generates an "Attribute Group" xsd object with the specified name.
     * 
     * @param doc
     * @return
     */
    public static Element generateAttributeGroup(Document doc, String name) {
        return generateElWithName(doc, ATTRIBUTE_GROUP, name);
    }
    
    /** Generates a "ComplexType" xsd object with the specified name.
     * 
     * @param doc
     * @return
     */
    public static Element generateComplexType(Document doc, String complexTypeName) {
    	return generateElWithName(doc, COMPLEX_TYPE, complexTypeName);
    }
    

    /**
     * Generates a "Simple Type" xsd object with the specified name.
     * 
     * @param doc
     * @param simpleTypeName
     * @return
     */
    public static Element generateSimpleType(Document doc, String simpleTypeName) {
    	return generateElWithName(doc, SIMPLE_TYPE, simpleTypeName);
    }

    /**
     * Generates a "Restiction" xsd object with a base type.
     * 
     * @param doc
     * @param baseType
     * @return
     */
    public static Element generateRestriction(Document doc, String baseType) {
    	return generateElWithBase(doc,  RESTRICTION, baseType);
    }

    /**
     * Generates a "Extension" xsd object with a base type.
     * 
     * @param doc
     * @param baseType
     * @return
     */
    public static Element generateExtension(Document doc, String baseType) {
    	return generateElWithBase(doc, EXTENSION, baseType);
    }
    
    /** Generates an Enumeration element with the given value.
     * 
     * @param doc
     * @param value
     */
    public static Element generateEnumeration(Document doc, String value) {
        // A null value produces an enumeration without a value attribute.
        return generateElWithAttr(doc, ENUMERATION, VALUE, value);
    }
    
    /**
     * Generates a "ComplexContent" xsd object.
     * 
     * @param doc
     * @return
     */
    public static Element generateComplexContent(Document doc) {
        return doc.createElementNS(SCHEMA_NAMESPACE, COMPLEX_CONTENT);
    }

    /**
     * Generates a "SimpleContent" xsd object.
     * 
     * @param doc
     * @return
     */
    public static Element generateSimpleContent(Document doc) {
        return doc.createElementNS(SCHEMA_NAMESPACE, SIMPLE_CONTENT);
    }
    
    //
    // Private methods for element
    //
    
    /**
     * Generate an element with the name attribute set.
     * 
     * @param doc
     * @param elementName
     * @param elementNameVal
     * @return
     */
    private static Element generateElWithName(Document doc, String elementName, String elementNameVal) {
    	return generateElWithAttr(doc, elementName, NAME, elementNameVal);
    }
    
    /**
     * Generates an element with the base attribute set.
     * 
     * @param doc
     * @param elementName
     * @param base
     * @return
     */
    private static Element generateElWithBase(Document doc, String elementName, String base) {
		return generateElWithAttr(doc, elementName, BASE, base);
    }
    
    
    /**
     * Generates as XSD element with the ref attribute set.
     * 
     * @param doc
     * @param elementName
     * @param refValue
     * @return
     */
    private static Element generateElWithRef(Document doc, String elementName, String refValue) {
    	return generateElWithAttr(doc, elementName, REF, refValue);
    }
    
    /**
     * Generates an element with an attribute set.
     * 
     * @param doc
     * @param elTypeName
     * @param attrTypeName
     * @param attr
     * @return
     */
    private static Element generateElWithAttr(Document doc, String elTypeName, String attrTypeName, String attr) {
    	// Every generated element is created in SCHEMA_NAMESPACE with the fixed "xs" prefix from
    	// its qualified name, whatever prefixes the document declares. The element is not
    	// attached, so the caller must append it where it belongs.
    	Element el = doc.createElementNS(SCHEMA_NAMESPACE, elTypeName);
    	// Only null suppresses the attribute. An empty string is written as an empty attribute,
    	// e.g. name="".
    	if (attr != null) {
    		el.setAttribute(attrTypeName, attr);
    	}
        return el;
    }
}
