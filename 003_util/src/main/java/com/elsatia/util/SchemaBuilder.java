package com.elsatia.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builder for an XML schema (XSD), method names mirror the corresponding XML tags used for generating the schema.
 *
 * @see SchemaUtil#getBlankSchemaDocumentNS()
 */
public class SchemaBuilder extends BaseDOMBuilder<SchemaBuilder>
{
    /**
     * Starts from a blank schema document whose root is the xs:schema element.
     */
    public SchemaBuilder()
    {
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

    /**
     * Returns the {@code <xs:schema>} element currently being built.
     */
    public Element getSchemaElement()
    {
        return getRootElement();
    }

    /**
     * Returns the subclass type so the schema-specific methods stay available after push.
     */
    @Override
    public SchemaBuilder push()
    {
        return new SchemaBuilder(this);
    }

    /**
     * Returns the target namespace of the {@code <xs:schema>} element being built.
     *
     * @see #setTargetNamespace(String, String)
     */
    public String getTargetNamespace()
    {
        return getSchemaElement().getAttribute("targetNamespace");
    }

    /**
     * Sets the target namespace of the {@code <xs:schema>} element being built.  The associated namespace prefix is
     * also set as an attribute on the {@code <xs:schema>} element being built.
     *
     * @see #getTargetNamespace()
     */
    public SchemaBuilder setTargetNamespace(String targetNamespace, String tnsPrefix)
    {
        // Calling again replaces targetNamespace and also declares the new prefix.
        Element schemaEl = getSchemaElement();
        schemaEl.setAttribute("targetNamespace", targetNamespace);
        DOMUtil.addNamespace(schemaEl, tnsPrefix, targetNamespace);

        return this;
    }

    /**
     * Appends an import tag. This method assumes that the imported schema is located in a different namespace. If both
     * namespace and prefix are non-{@code null}, then this method also sets the prefix for the imported schema.
     */
    public SchemaBuilder appendImport(String namespace, String location, String prefix)
    {
        // The prefix is declared only when both values are non-null. The import itself is always
        // appended.
        if (prefix != null && namespace != null) {
            DOMUtil.addNamespace(getSchemaElement(), prefix, namespace);
        }
        // Imports and includes do not navigate: the builder stays where it was, unlike the other
        // append methods.
        return appendImportInclude(SchemaUtil.generateImport(getDocument(), namespace, location));
    }

    /**
     * Appends an include tag. This method assumes that the imported schema is located in the same namespace.
     */
    public SchemaBuilder appendInclude(String location)
    {
        return appendImportInclude(SchemaUtil.generateInclude(getDocument(), location));
    }

    /**
     * Appends an {@code <xs:annotation>} element and navigates to it.
     */
    public SchemaBuilder appendAnnotation()
    {
        return append(SchemaUtil.generateAnnotation(getDocument()));
    }

    /**
     * Appends an {@code <xs:appinfo>} element and navigates to it.
     */
    public SchemaBuilder appendAppinfo()
    {
        return append(SchemaUtil.generateAppinfo(getDocument()));
    }

    /**
     * Appends an {@code <xs:complexContent>} element and navigates to it.
     */
    public SchemaBuilder appendComplexContent()
    {
        return append(SchemaUtil.generateComplexContent(getDocument()));
    }

    /**
     * Appends an {@code <xs:simpleContent>} element and navigates to it.
     */
    public SchemaBuilder appendSimpleContent()
    {
        return append(SchemaUtil.generateSimpleContent(getDocument()));
    }

    /**
     * Appends an {@code <xs:attributeGroup>} element and navigates to it.
     */
    public SchemaBuilder appendAttributeGroup()
    {
        return append(SchemaUtil.generateAttributeGroup(getDocument()));
    }

    /**
     * Appends an {@code <xs:attributeGroup>} element with the given name and navigates to it.
     */
    public SchemaBuilder appendAttributeGroup(String name)
    {
        return append(SchemaUtil.generateAttributeGroup(getDocument(), name));
    }

    /**
     * Appends an {@code <xs:complexType>} element with the given name and navigates to it.
     */
    public SchemaBuilder appendComplexType(String name)
    {
        return append(SchemaUtil.generateComplexType(getDocument(), name));
    }

    /**
     * Appends an {@code <xs:simpleType>} element with the given name and navigates to it.
     */
    public SchemaBuilder appendSimpleType(String name)
    {
        return append(SchemaUtil.generateSimpleType(getDocument(), name));
    }

    /**
     * Appends an {@code <xs:extension>} element with the given base and navigates to it.
     */
    public SchemaBuilder appendExtension(String baseName)
    {
        return append(SchemaUtil.generateExtension(getDocument(), baseName));
    }

    /**
     * Appends an {@code <xs:enumeration>} element with the given value and navigates to it.
     */
    public SchemaBuilder appendEnumeration(String value)
    {
        return append(SchemaUtil.generateEnumeration(getDocument(), value));
    }

    /**
     * Appends an {@code <xs:restriction>} element with the given base and navigates to it.
     */
    public SchemaBuilder appendRestriction(String baseName)
    {
        return append(SchemaUtil.generateRestriction(getDocument(), baseName));
    }

    /**
     * Appends an {@code <xs:element>} with the specified name and type and navigates to it.
     *
     * @see #appendSchemaAttribute(String, String)
     */
    public SchemaBuilder appendSchemaElement(String name, String type)
    {
        return append(SchemaUtil.generateElement(getDocument(), name, type));
    }

    /**
     * Appends an {@code <xs:element ref>} with the specified refName and navigates to it.
     */
    public SchemaBuilder appendSchemaElementRef(String refName)
    {
        return append(SchemaUtil.generateElementRef(getDocument(), refName));
    }

    /**
     * Sets the occurs min and max of the currently navigated-to {@code <xs:element>} element to 0 and 1, respectively.
     */
    public SchemaBuilder setOccursOptional()
    {
        // Applies to the current node, so it belongs right after appendSchemaElement and before
        // navigating on.
        return setOccursAttributes(SchemaUtil.OCCURS_ZERO, SchemaUtil.OCCURS_ONE);
    }

    /**
     * Sets the occurs min and max of the currently navigated-to {@code <xs:element>} element to 1 and unbounded,
     * respectively.
     */
    public SchemaBuilder setOccursMulti()
    {
        return setOccursAttributes(SchemaUtil.OCCURS_ONE, SchemaUtil.OCCURS_UNBOUNDED);
    }


    /**
     * Sets the occurs min and max of the currently navigated-to {@code <xs:element>} element to 0 and unbounded,
     * respectively.
     */
    public SchemaBuilder setOccursOptionalMulti()
    {
        return setOccursAttributes(SchemaUtil.OCCURS_ZERO, SchemaUtil.OCCURS_UNBOUNDED);
    }


    /**
     * Appends an {@code <xs:attribute>} with the specified name and type and navigates to it.
     *
     * @see #appendSchemaElement(String, String)
     * @see #appendSchemaAttributeRef(String)
     */
    public SchemaBuilder appendSchemaAttribute(String name, String type)
    {
        return append(SchemaUtil.generateAttribute(getDocument(), name, type));
    }

    /**
     * Appends an {@code <xs:attribute ref>} with the specified refName and navigates to it.
     */
    public SchemaBuilder appendSchemaAttributeRef(String refName)
    {
        return append(SchemaUtil.generateAttributeRef(getDocument(), refName));
    }

    /**
     * Sets the {@code use} attribute of the specified schema attribute to {@code "optional"}.
     *
     * @see #setUseRequired()
     */
    public SchemaBuilder setUseOptional()
    {
        return setUseAttribute("optional");
    }

    /**
     * Sets the {@code use} attribute of the specified schema attribute to {@code "required"}.
     *
     * @see #setUseOptional()
     */
    public SchemaBuilder setUseRequired()
    {
        return setUseAttribute("required");
    }

    /**
     * Appends an {@code <xs:sequence>} element and navigates to it.
     */
    public SchemaBuilder appendSequence()
    {
        return append(SchemaUtil.generateSequence(getDocument()));
    }

    /**
     * Appends an {@code <xs:all>} element and navigates to it.
     * Elements within the {@code <xs:all>} tag can appear in any order.
     */
    public SchemaBuilder appendAll()
    {
        return append(SchemaUtil.generateAll(getDocument()));
    }

    /**
     * Sets the name attribute to the value specified for the currently navigated-to schema element.
     */
    public SchemaBuilder setNameAttribute(String name)
    {
        return setAttribute("name", name);
    }

    /**
     * Sets the type attribute to the value specified for the currently navigated-to schema element.
     */
    public SchemaBuilder setTypeAttribute(String type)
    {
        return setAttribute("type", type);
    }

    /**
     * Sets the use attribute to the value specified for the currently navigated-to schema element.
     */
    public SchemaBuilder setUseAttribute(String use)
    {
        return setAttribute("use", use);
    }

    /**
     * Sets the default attribute to the value specified for the currently navigated-to schema element.
     */
    public SchemaBuilder setDefaultAttribute(String defaultValue)
    {
        return setAttribute("default", defaultValue);
    }

    /**
     * Sets the {@code minOccurs} and {@code maxOccurs} attributes to the value of {@code minOccurs} and
     * {@code maxOccurs}, respectively, for the currently navigated-to schema element. {@code null} values are skipped.
     */
    public SchemaBuilder setOccursAttributes(String minOccurs, String maxOccurs)
    {

        // A null bound leaves any existing attribute untouched, so one bound can be changed alone.
        if (minOccurs != null)
        {
            setAttribute("minOccurs", minOccurs);
        }
        if (maxOccurs != null)
        {
            setAttribute("maxOccurs", maxOccurs);
        }

        return this;
    }

    // inserts the node after any existing imports and includes, before all other schema children
    private SchemaBuilder appendImportInclude(Node impIncNode)
    {
        // XML Schema requires import and include to precede the other top-level declarations, so
        // they cannot simply be appended.
        Node schemaEl = getSchemaElement();
        Node firstNonImpInc = null;
        for (Node child : DOMUtil.elementIterable(schemaEl.getChildNodes()))
        {
            String tagName = child.getNodeName();
            // Only the literal "xs:" prefix is recognized, so an import written with another
            // prefix counts as the first other child.
            if ("xs:import".equals(tagName) || "xs:include".equals(tagName))
            {
                continue;
            }
            firstNonImpInc = child;
            break;
        }

        // With no other child, firstNonImpInc is null and insertBefore appends at the end.
        // Repeated calls keep imports and includes in call order.
        schemaEl.insertBefore(impIncNode, firstNonImpInc);
        return this;
    }
}
