/*
 * Common core of the schema node builders. Each instance owns one JSON object node, stamps its
 * type into it and, when it has a parent, links that node into the parent's tree during
 * construction. Setters write keywords straight into the node and return the concrete builder.
 * Elsatia-specific flags go through an ElsatiaAnnotations helper bound to the same node. finish
 * only returns the parent, so the tree is already complete whether or not finish is called.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.CommonBuilder;
import com.elsatia.util.json.schema.NestedBuilder;
import com.elsatia.util.json.schema.NestingBuilder;
import com.fasterxml.jackson.databind.node.ObjectNode;

abstract class BaseBuilder<T extends CommonBuilder<T>, P extends NestingBuilder>
        implements NestedBuilder<P>, CommonBuilder<T>, NestingBuilder {

    protected static final String SCHEMA_MIN_PROPERTIES = "minProperties";
    protected static final String SCHEMA_MAX_PROPERTIES = "maxProperties";
    protected static final String SCHEMA_UNIQUE_ITEMS = "uniqueItems";
    protected static final String SCHEMA_MULTIPLE_OF = "multipleOf";
    protected static final String SCHEMA_PATTERN = "pattern";
    protected static final String SCHEMA_MIN_ITEMS = "minItems";
    protected static final String SCHEMA_MAX_ITEMS = "maxItems";
    protected static final String SCHEMA_MIN_LENGTH = "minLength";
    protected static final String SCHEMA_MAX_LENGTH = "maxLength";
    protected static final String SCHEMA_EXCLUSIVE_MAXIMUM = "exclusiveMaximum";
    protected static final String SCHEMA_EXCLUSIVE_MINIMUM = "exclusiveMinimum";
    protected static final String SCHEMA_MINIMUM = "minimum";
    protected static final String SCHEMA_MAXIMUM = "maximum";
    protected static final String SCHEMA_FORMAT = "format";
    protected static final String SCHEMA_REQUIRED = "required";
    protected static final String SCHEMA_DESCRIPTION = "description";
    /**
     * The node this builder writes into; the annotations helper shares it, and when nested the
     * parent's tree already refers to it.
     */
    protected final ObjectNode _root;
    /**
     * Null for a root builder made through the single-argument constructor, so finish on such a
     * builder returns null.
     */
    private final P _parent;
    protected final ElsatiaAnnotations _annotations;

    protected BaseBuilder(String name, JSONUtil.NodeType type, P parent) {
        // The new node comes from the parent's node factory and is typed by the private
        // constructor before it is linked.
        this(parent.getObjectRoot().objectNode(), type, parent);
        // Linking happens before any setter runs; a repeated name in the same parent replaces the
        // earlier child node.
        getParentNestingRoot(parent).set(name, _root);
    }

    protected BaseBuilder(ObjectNode root) {
        // Root builders are always of type object and have no parent.
        this(root, JSONUtil.NodeType.OBJECT, null);
    }

    private BaseBuilder(ObjectNode root, JSONUtil.NodeType type, P parent) {
        this._root = root;
        // Written first, so type comes before every other keyword in output, since Jackson's
        // ObjectNode keeps insertion order.
        _root.put("type", type.value());
        this._parent = parent;
        this._annotations = new ElsatiaAnnotations(root);
    }

    @Override
    public P finish() {
        // Returns the parent without touching the tree, because the node was linked at
        // construction.
        return _parent;
    }

    @Override
    public T withId(String value) {
        // Writes the keyword id; a second call replaces the earlier value.
        addAttribute("id", value);
        return getThis();
    }

    @Override
    public T withDescription(String value) {
        addAttribute(SCHEMA_DESCRIPTION, value);
        return getThis();
    }

    @Override
    public T withIgnoreForFilters(boolean value) {
        // Goes into annotations.elsatia_fieldSpec of this node itself, not into a field entry of
        // the parent.
        _annotations.addToFieldSpec(ElsatiaAnnotations.FieldSpecIgnore.IGNORE_FOR_FILTERS, value);
        return getThis();
    }

    @Override
    public T withIgnoreForSelection(boolean value) {
        _annotations.addToFieldSpec(ElsatiaAnnotations.FieldSpecIgnore.IGNORE_FOR_SELECTION, value);
        return getThis();
    }

    @Override
    public T withIgnoreForSort(boolean value) {
        _annotations.addToFieldSpec(ElsatiaAnnotations.FieldSpecIgnore.IGNORE_FOR_SORT, value);
        return getThis();
    }

    @Override
    public ObjectNode getObjectRoot() {
        return _root;
    }

    @Override
    public T withTitle(String value) {
        addAttribute("title", value);
        return getThis();
    }

    /**
     * These overloads write a keyword into this node; put replaces any existing value under that
     * name, so the last call wins.
     */
    protected void addAttribute(String name, int value) {
        _root.put(name, value);
    }

    protected void addAttribute(String name, String value) {
        _root.put(name, value);
    }

    protected void addAttribute(String name, boolean value) {
        _root.put(name, value);
    }

    // complex parents hold their children under "properties", all others directly in their root
    private static ObjectNode getParentNestingRoot(NestingBuilder parent) {
        // Example: buildProperty("age").buildString() on an object builder lands at
        // properties.age, while an array's element lands at items in the array node.
        return parent instanceof BaseComplexBuilder ? ((BaseComplexBuilder<?, ?>) parent).getProperties()
                : parent.getObjectRoot();
    }

    /**
     * The unchecked cast holds because each concrete builder here passes its own interface as T,
     * for example ArrayTypeBuilderImpl with ArrayTypeBuilder<P>.
     */
    @SuppressWarnings("unchecked")
    protected final T getThis() {
        return (T) this;
    }
}
