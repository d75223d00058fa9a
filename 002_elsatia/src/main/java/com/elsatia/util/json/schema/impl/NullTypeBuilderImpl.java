/*
 * Builds a null-typed schema property; the constructor passes the name, the NULL node type and the
 * enclosing builder to the simple-type base, and adds no constraint methods.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.NestingBuilder;
import com.elsatia.util.json.schema.NullTypeBuilder;

/**
 * Builder implementation for {@linkplain NullTypeBuilder}
 *
 */
class NullTypeBuilderImpl<P extends NestingBuilder> extends BaseSimpleTypeBuilder<NullTypeBuilder<P>, P> //
    implements NullTypeBuilder<P> {

    public NullTypeBuilderImpl(String name, P parent) {
        super(name, JSONUtil.NodeType.NULL, parent);
    }
}
