/*
 * Boolean schema node builder: the constructor links a node of type boolean under name in the
 * parent, and only the inherited settings apply.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.BooleanTypeBuilder;
import com.elsatia.util.json.schema.NestingBuilder;

class BooleanTypeBuilderImpl<P extends NestingBuilder> extends BaseSimpleTypeBuilder<BooleanTypeBuilder<P>, P> implements BooleanTypeBuilder<P> {
    public BooleanTypeBuilderImpl(String name, P parent) {
        super(name, JSONUtil.NodeType.BOOLEAN, parent);
    }

}
