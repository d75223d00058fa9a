package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.NestingBuilder;

/**
 * Builder implementation for {@linkplain NumberTypeBuilder}
 * 
 *
 * @param <T> the parent builder type
 */
class NumberTypeBuilder<T extends NestingBuilder> extends BaseNumericTypeBuilder<T> {

    /**
     * Only the NUMBER node type is chosen here; the rest is inherited.
     */
    public NumberTypeBuilder(String name, T parent) {
        super(name, JSONUtil.NodeType.NUMBER, parent);
    }
}
