/*
 * Base for object-shaped builders. Besides the typed node, it creates an empty properties object
 * in it at construction. getParentNestingRoot in BaseBuilder uses that object as the place where
 * child builders attach. Property and field-spec builders receive this builder as their parent, so
 * their finish returns here.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.ComplexTypeBuilder;
import com.elsatia.util.json.schema.ElementTypeBuilder;
import com.elsatia.util.json.schema.FieldSpecBuilder;
import com.elsatia.util.json.schema.NestingBuilder;
import com.fasterxml.jackson.databind.node.ObjectNode;

abstract class BaseComplexBuilder<T extends ComplexTypeBuilder<T>, P extends NestingBuilder> extends BaseBuilder<T, P> implements ComplexTypeBuilder<T> {

    private final ObjectNode _properties;

    protected BaseComplexBuilder(String name, P parent) {
        super(name, JSONUtil.NodeType.OBJECT, parent);
        // Runs after super has typed and linked the node, so properties is the second key after
        // type.
        _properties = createPropertiesNode(_root);
    }

    protected BaseComplexBuilder(ObjectNode root) {
        super(root);
        _properties = createPropertiesNode(root);
    }

    private static ObjectNode createPropertiesNode(ObjectNode root) {
        ObjectNode properties = root.objectNode();
        root.set("properties",properties);
        return properties;
    }

    @Override
    public FieldSpecBuilder<T> buildFieldSpec(String name) {
        // The field entry is written into this node's annotations, not under properties.
        return new FieldSpecBuilderImpl<>(name, getThis());
    }

    public ObjectNode getProperties() {
        return _properties;
    }

    @Override
    public ElementTypeBuilder<T> buildProperty(String name) {
        return new ComplexElementTypeBuilder<>(name, getThis());
    }

    @Override
    public T withRequired(String... values) {
        // Replaces any earlier list instead of merging; withRequired("a", "b") writes required
        // ["a","b"], and a call with no arguments writes an empty array.
        _root.set(SCHEMA_REQUIRED, JSONUtil.getDefaultObjectMapper().valueToTree(values));
        return getThis();
    }

    @Override
    public T withMaxProperties(int value) {
        addAttribute(SCHEMA_MAX_PROPERTIES, value);
        return getThis();
    }

    @Override
    public T withMinProperties(int value) {
        addAttribute(SCHEMA_MIN_PROPERTIES, value);
        return getThis();
    }

}
