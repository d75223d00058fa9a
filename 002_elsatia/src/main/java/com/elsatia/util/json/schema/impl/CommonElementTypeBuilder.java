/*
 * Deferred type choice for one slot of a parent builder. It holds the parent and a slot name from
 * getName, and each build method creates the matching type builder. That builder's constructor at
 * once writes a new node into the parent. Nothing is written until a build method is called, and
 * calling a second one on the same instance replaces the first node under the same name.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.schema.ArrayTypeBuilder;
import com.elsatia.util.json.schema.BooleanTypeBuilder;
import com.elsatia.util.json.schema.ElementTypeBuilder;
import com.elsatia.util.json.schema.NestingBuilder;
import com.elsatia.util.json.schema.NullTypeBuilder;
import com.elsatia.util.json.schema.NumericTypeBuilder;
import com.elsatia.util.json.schema.ObjectTypeBuilder;
import com.elsatia.util.json.schema.StringTypeBuilder;
import com.fasterxml.jackson.databind.node.ObjectNode;

abstract class CommonElementTypeBuilder<P extends NestingBuilder> implements ElementTypeBuilder<P> {

    protected final P _builder;

    CommonElementTypeBuilder(P builder) {
        _builder = builder;
    }

    @Override
    public ObjectNode getObjectRoot() {
        // Delegates to the parent, so the picker itself owns no node.
        return _builder.getObjectRoot();
    }

    @Override
    public StringTypeBuilder<P> buildString() {
        return new StringTypeBuilderImpl<>(getName(), _builder);
    }

    @Override
    public BooleanTypeBuilder<P> buildBoolean() {
        return new BooleanTypeBuilderImpl<>(getName(), _builder);
    }

    @Override
    public NumericTypeBuilder<P> buildInteger() {
        return new IntegerTypeBuilder<>(getName(), _builder);
    }

    @Override
    public NumericTypeBuilder<P> buildNumber() {
        return new NumberTypeBuilder<>(getName(), _builder);
    }

    @Override
    public NullTypeBuilder<P> buildNull() {
        return new NullTypeBuilderImpl<>(getName(), _builder);
    }

    @Override
    public ObjectTypeBuilder<P> buildObject() {
        return new ObjectTypeBuilderImpl<>(getName(), _builder);
    }

    @Override
    public ArrayTypeBuilder<P> buildArray() {
        return new ArrayTypeBuilderImpl<>(getName(), _builder);
    }

    /**
     * Slot key supplied by subclasses: the property name for complex parents, items for arrays.
     */
    protected abstract String getName();
}
