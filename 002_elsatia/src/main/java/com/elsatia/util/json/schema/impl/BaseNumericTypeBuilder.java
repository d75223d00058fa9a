/*
 * Shared builder for numeric schema nodes; the subclass supplies the node type, such as INTEGER.
 * Each setter writes an int keyword into the node, and the exclusive variants build on the plain
 * bounds.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.NestingBuilder;
import com.elsatia.util.json.schema.NumericTypeBuilder;

abstract class BaseNumericTypeBuilder<P extends NestingBuilder> extends BaseSimpleTypeBuilder<NumericTypeBuilder<P>, P> implements NumericTypeBuilder<P> {
    public BaseNumericTypeBuilder(String name, JSONUtil.NodeType type, P parent) {
        super(name, type, parent);
    }

    @Override
    public NumericTypeBuilder<P> withMaximum(int value) {
        addAttribute(SCHEMA_MAXIMUM, value);
        return this;
    }

    @Override
    public NumericTypeBuilder<P> withExclusiveMaximum(int value) {
        // Exclusive bounds use the boolean form: withExclusiveMaximum(10) stores maximum 10 plus
        // exclusiveMaximum true, and overwrites any earlier maximum.
        withMaximum(value);
        addAttribute(SCHEMA_EXCLUSIVE_MAXIMUM, true);
        return this;
    }

    @Override
    public NumericTypeBuilder<P> withMinimum(int value) {
        addAttribute(SCHEMA_MINIMUM, value);
        return this;
    }

    @Override
    public NumericTypeBuilder<P> withExclusiveMinimum(int value) {
        // Same pairing for the lower bound; a later withMinimum keeps exclusiveMinimum true, since
        // nothing clears it.
        withMinimum(value);
        addAttribute(SCHEMA_EXCLUSIVE_MINIMUM, true);
        return this;
    }

    @Override
    public NumericTypeBuilder<P> withMultipleOf(int value) {
        addAttribute(SCHEMA_MULTIPLE_OF, value);
        return this;
    }
}
