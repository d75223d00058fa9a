/*
 * Numeric builder whose node is typed integer; all bound settings come from
 * BaseNumericTypeBuilder.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.NestingBuilder;

class IntegerTypeBuilder<P extends NestingBuilder> extends BaseNumericTypeBuilder<P> {
    public IntegerTypeBuilder(String name, P parent) {
        super(name, JSONUtil.NodeType.INTEGER, parent);
    }

}
