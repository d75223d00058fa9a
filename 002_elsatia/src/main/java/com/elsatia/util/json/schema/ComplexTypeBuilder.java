/*
 * Contract for object-like schema nodes: start a property or field-spec builder by name, and set
 * the required names and property-count limits.
 */
package com.elsatia.util.json.schema;

public interface ComplexTypeBuilder<T extends NestingBuilder> extends NestingBuilder, CommonBuilder<T> {

    ElementTypeBuilder<T> buildProperty(String name);

    FieldSpecBuilder<T> buildFieldSpec(String name);

    T withRequired(String... properties);

    T withMaxProperties(int maxProperties);

    T withMinProperties(int minProperties);
}
