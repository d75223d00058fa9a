/*
 * Builds an array schema node. The constructor attaches a new node of type array under name in the
 * parent, and the setters write the item limits straight into that node. buildDefinition opens the
 * items schema.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.ArrayTypeBuilder;
import com.elsatia.util.json.schema.ElementTypeBuilder;
import com.elsatia.util.json.schema.NestingBuilder;

class ArrayTypeBuilderImpl<P extends NestingBuilder> extends BaseBuilder<ArrayTypeBuilder<P>, P> implements ArrayTypeBuilder<P> {

    public ArrayTypeBuilderImpl(String name, P parent) {
        super(name, JSONUtil.NodeType.ARRAY, parent);
    }

    @Override
    public ArrayTypeBuilder<P> withMaxItems(int value) {
        addAttribute(SCHEMA_MAX_ITEMS, value);
        return this;
    }

    @Override
    public ArrayTypeBuilder<P> withMinItems(int value) {
        addAttribute(SCHEMA_MIN_ITEMS, value);
        return this;
    }

    @Override
    public ArrayTypeBuilder<P> withUniqueItems(boolean value) {
        addAttribute(SCHEMA_UNIQUE_ITEMS, value);
        return this;
    }

    @Override
    public ElementTypeBuilder<ArrayTypeBuilder<P>> buildDefinition() {
        // Each call returns a fresh picker; building a second definition replaces the earlier
        // items node, because set overwrites the key.
        return new ArrayElementTypeBuilder<>(this);
    }
}
