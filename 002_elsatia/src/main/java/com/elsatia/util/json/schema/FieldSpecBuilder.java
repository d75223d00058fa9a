package com.elsatia.util.json.schema;

import com.elsatia.connector.api.annotation.DataType;

/**
 * Writes one field's entry under the parent's elsatia_fieldSpec fields annotation; finish returns
 * that parent.
 */
public interface FieldSpecBuilder<P extends NestingBuilder> extends NestedBuilder<P> {

    FieldSpecBuilder<P> withFilterable(boolean value);

    FieldSpecBuilder<P> withSelectable(boolean value);

    FieldSpecBuilder<P> withSelected(boolean value);

    FieldSpecBuilder<P> withSortable(boolean value);

    FieldSpecBuilder<P> withType(DataType value);
}
