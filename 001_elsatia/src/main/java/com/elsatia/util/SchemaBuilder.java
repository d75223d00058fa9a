package com.elsatia.util;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fluent builder over a namespace-aware xs:schema DOM. Every generated node comes from
 * getDocument(), so it belongs to the same document as the schema.
 */
public class SchemaBuilder extends BaseDOMBuilder<SchemaBuilder>
{
	
	public SchemaBuilder()
	{
		// Starts from a schema root with version "1.0" and no target namespace.
		super(buildInitialSchema());
	}
	
	private SchemaBuilder(SchemaBuilder parent)
	{
		super(parent);
	}
	private static Element buildInitialSchema()
	{
		return SchemaUtil.getBlankSchemaDocumentNS();
	}
	
	public Element getSchemaElement()
	{
		return getRootElement();
	}
	
	@Override
	public SchemaBuilder push()
	{
		return new SchemaBuilder(this);
	}
	
	public SchemaBuilder setTargetNamespace(String targetNamespace, String tnsPrefix)
	{
		// The attribute and the prefix declaration always go on the root xs:schema, not on the
		// current element.
		Element schemaEl = getSchemaElement();
		schemaEl.setAttribute(SchemaUtil.TARGET_NAMESPACE, targetNamespace);
		DOMUtil.addNamespace(schemaEl, tnsPrefix, targetNamespace);
		return this;
	}
	
	public SchemaBuilder appendImport(String namespace, String location, String prefix)
	{
		// The prefix is declared only when both prefix and namespace are given; the import element
		// is created either way.
		if (prefix != null && namespace != null)
		{
			DOMUtil.addNamespace(getSchemaElement(), prefix, namespace);
		}
		// This goes through appendImportInclude rather than append, so placement is always inside
		// the root regardless of the builder's current position.
		return appendImportInclude(SchemaUtil.generateImport(getDocument(), namespace, location));
	}
	
	public SchemaBuilder appendInclude(String location)
	{
		return appendImportInclude(SchemaUtil.generateInclude(getDocument(), location));
	}
	
	//Appends to xs:schema
	public SchemaBuilder appendAnnotation()
	{
		return append(SchemaUtil.generateAnnotation(getDocument()));
	}
	
	//Appends to xs:annotation
	public SchemaBuilder appendAppinfo()
	{
		return append(SchemaUtil.generateAppinfo(getDocument()));
	}
	
	//Appends to xs:complexType
	public SchemaBuilder appendComplexContent()
	{
		return append(SchemaUtil.generateComplexContent(getDocument()));
	}
	
	//Appends to xs:complexType
	public SchemaBuilder appendSimpleContent()
	{
		return append(SchemaUtil.generateSimpleContent(getDocument()));
	}
	
	//Appends to xs:schema
	public SchemaBuilder appendAttributeGroup()
	{
		return append(SchemaUtil.generateAttributeGroup(getDocument()));
	}
	
	//Appends to xs:schema
	public SchemaBuilder appendAttributeGroup(String name)
	{
		return append(SchemaUtil.generateAttributeGroup(getDocument(), name));
	}
	
	//Appends to xs:schema or xs:element
	public SchemaBuilder appendComplexType(String name)
	{
		return append(SchemaUtil.generateComplexType(getDocument(), name));
	}
	
	//Appends to xs:schema, or xs:element
	public SchemaBuilder appendSimpleType(String name)
	{
		return append(SchemaUtil.generateSimpleType(getDocument(), name));
	}
	
	//Appends to xs:complexContent
	public SchemaBuilder appendExtension(String baseName)
	{
		return append(SchemaUtil.generateExtension(getDocument(), baseName));
	}
	
	//Appends to xs:restriction
	public SchemaBuilder appendEnumeration(String value)
	{
		return append(SchemaUtil.generateEnumeration(getDocument(), value));
	}
	
	//Appends to xs:simpleContent, or simpleType
	public SchemaBuilder appendRestriction(String baseName)
	{
		return append(SchemaUtil.generateRestriction(getDocument(), baseName));
	}
	
	//Appends to xs:schema
	public SchemaBuilder appendSchemaElement(String name, String type)
	{
		return append(SchemaUtil.generateElement(getDocument(), name, type));
	}
	
	//Appends to xs:sequence
	public SchemaBuilder appendSchemaElementRef(String refName)
	{
		return append(SchemaUtil.generateElementRef(getDocument(), refName));
	}
	
	//Appends to xs:element or xs:sequence
	public SchemaBuilder setOccursOptional()
	{
		// Gives minOccurs="0", maxOccurs="1".
		return setOccursAttributes(SchemaUtil.OCCURS_ZERO, SchemaUtil.OCCURS_ONE);
	}
	
	//Appends to xs:element or xs:sequence
	public SchemaBuilder setOccursMulti()
	{
		// Gives minOccurs="1", maxOccurs="unbounded".
		return setOccursAttributes(SchemaUtil.OCCURS_ONE, SchemaUtil.OCCURS_UNBOUNDED);
	}
	
	//Appends to xs:element or xs:sequence
	public SchemaBuilder setOccursOptionalMulti()
	{
		// Gives minOccurs="0", maxOccurs="unbounded".
		return setOccursAttributes(SchemaUtil.OCCURS_ZERO, SchemaUtil.OCCURS_UNBOUNDED);
	}
	
	
	//Appends to xs:schema, xs:complexType or xs:attributeGroup
	public SchemaBuilder appendSchemaAttribute(String name, String type)
	{
		return append(SchemaUtil.generateAttribute(getDocument(), name, type));
	}
	
	//Appends to xs:complexType or xs:attributeGroup
	public SchemaBuilder appendSchemaAttributeRef(String refName)
	{
		return append(SchemaUtil.generateAttributeRef(getDocument(), refName));
	}
	
	//Appends to xs:attribute
	public SchemaBuilder setUseOptional()
	{
		return setUseAttribute(SchemaUtil.USE_OPTIONAL);
	}
	
	public SchemaBuilder setUseRequired()
	{
		return setUseAttribute(SchemaUtil.USE_REQUIRED);
	}
	
	//Appends to xs:complexType or xs:extension
	public SchemaBuilder appendSequence()
	{
		return append(SchemaUtil.generateSequence(getDocument()));
	}
	
	//Appends to xs:element
	public SchemaBuilder setNameAttribute(String name)
	{
		return setAttribute(SchemaUtil.NAME, name);
	}
	
	//Appends to xs:element or xs:attribute
	public SchemaBuilder setTypeAttribute(String type)
	{
		return setAttribute(SchemaUtil.TYPE, type);
	}
	
	//Appends to xs:attribute
	public SchemaBuilder setUseAttribute(String use)
	{
		return setAttribute(SchemaUtil.USE, use);
	}
	
	//Appends to attribute
	public SchemaBuilder setDefaultAttribute(String defaultValue)
	{
		return setAttribute(SchemaUtil.DEFAULT, defaultValue);
	}
	
	//Appends to xs:element or xs:sequence
	public SchemaBuilder setOccursAttributes(String minOccurs, String maxOccurs)
	{
		// A null leaves that attribute untouched, e.g. setOccursAttributes(null, "5") changes only
		// maxOccurs.
		if (minOccurs != null)
		{
			setAttribute(SchemaUtil.MIN_OCCURS, minOccurs);
		}
		if (maxOccurs != null)
		{
			setAttribute(SchemaUtil.MAX_OCCURS, maxOccurs);
		}
		return this;
	}
	
	//Inserts an xs:import or xs:include into xs:schema ahead of the first child that is neither
	private SchemaBuilder appendImportInclude(Node impIncNode)
	{
		// XML Schema requires imports and includes ahead of other top-level components. The scan
		// finds the first child that is neither. With none, insertBefore with a null reference
		// appends at the end, so new entries follow earlier ones in call order.
		Node schemaEl = getSchemaElement();
		Node firstNonImpInc = null;
		for (Element child : DOMUtil.elementIterable(schemaEl.getChildNodes()))
		{
			String tagName = child.getNodeName();
			// Tags are matched by qualified name, so only children with the "xs" prefix are
			// recognised. An xs:annotation counts as other content and ends up after the imports.
			if (!SchemaUtil.IMPORT.equals(tagName) && !SchemaUtil.INCLUDE.equals(tagName))
			{
				firstNonImpInc = child;
				break;
			}
		}
		schemaEl.insertBefore(impIncNode, firstNonImpInc);
		return this;
		
	}
	
}
