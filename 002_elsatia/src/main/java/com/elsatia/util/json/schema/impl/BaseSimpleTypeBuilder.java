/*
 * Base for leaf schema builders that hold no children; on top of the common settings it adds the
 * Elsatia data type annotation.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.connector.api.annotation.DataType;
import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.NestingBuilder;
import com.elsatia.util.json.schema.SimpleTypeBuilder;

abstract class BaseSimpleTypeBuilder<T extends SimpleTypeBuilder<T, P>, P extends NestingBuilder> extends BaseBuilder<T, P> implements SimpleTypeBuilder<T, P> {

    protected BaseSimpleTypeBuilder(String name, JSONUtil.NodeType type, P parent) {
        super(name, type, parent);
    }

    @Override
    public T withElsatiaDataType(DataType dataType, String format) {
        // Returns getThis, so chaining stays on the concrete builder type T.
        _annotations.addDataType(dataType, format);
        return getThis();
    }
}
