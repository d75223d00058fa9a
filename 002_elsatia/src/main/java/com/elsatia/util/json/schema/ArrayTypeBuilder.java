/*
 * Fluent contract for an array schema node: item-count and uniqueness limits, plus
 * buildDefinition, which starts the builder for its element schema.
 */
package com.elsatia.util.json.schema;

public interface ArrayTypeBuilder<P extends NestingBuilder> extends NestedBuilder<P>, NestingBuilder, CommonBuilder<ArrayTypeBuilder<P>> {

    ArrayTypeBuilder<P> withMaxItems(int value);

    ArrayTypeBuilder<P> withMinItems(int value);

    ArrayTypeBuilder<P> withUniqueItems(boolean value);

    ElementTypeBuilder<ArrayTypeBuilder<P>> buildDefinition();
}
