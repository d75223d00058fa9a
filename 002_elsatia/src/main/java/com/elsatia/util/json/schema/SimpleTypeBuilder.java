package com.elsatia.util.json.schema;

import com.elsatia.connector.api.annotation.DataType;

public interface SimpleTypeBuilder<T extends SimpleTypeBuilder<T, P>, P extends NestingBuilder> extends CommonBuilder<T>, NestedBuilder<P> {

    /**
     * Writes dataType and format under annotations.elsatia_dataFormat, replacing any earlier values.
     */
    T withElsatiaDataType(DataType dataType, String format);
}
