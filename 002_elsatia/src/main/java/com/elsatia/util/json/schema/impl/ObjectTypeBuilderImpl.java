/*
 * Builds a nested object property of the schema; the constructor hands just the name and enclosing
 * builder to the complex-type base and adds nothing else.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.schema.NestingBuilder;
import com.elsatia.util.json.schema.ObjectTypeBuilder;

/**
 * Builder implementation for {@linkplain ObjectTypeBuilder}
 *
 */
class ObjectTypeBuilderImpl<P extends NestingBuilder> extends //
    BaseComplexBuilder<ObjectTypeBuilder<P>, P> implements ObjectTypeBuilder<P> {

    public ObjectTypeBuilderImpl(String name, P parent) {
        super(name, parent);
    }
}
