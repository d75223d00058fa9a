/*
 * Type picker for a named property; when the parent is a complex builder, the name becomes the key
 * under its properties node.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.schema.NestingBuilder;

/**
 * Unlike the array variant, the key here varies per instance, so it is stored at construction.
 */
class ComplexElementTypeBuilder<P extends NestingBuilder> extends CommonElementTypeBuilder<P> {

    private final String _name;

    ComplexElementTypeBuilder(String name, P builder) {
        super(builder);
        this._name = name;
    }

    @Override
    protected String getName() {
        return _name;
    }

}
