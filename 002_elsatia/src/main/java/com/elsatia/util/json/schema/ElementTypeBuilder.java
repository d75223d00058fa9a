/*
 * Picks the type of a pending schema slot; each method starts a builder for that type, whose
 * finish returns the parent P.
 */
package com.elsatia.util.json.schema;

public interface ElementTypeBuilder<P extends NestingBuilder> extends NestingBuilder {

    StringTypeBuilder<P> buildString();

    BooleanTypeBuilder<P> buildBoolean();

    NumericTypeBuilder<P> buildInteger();

    NumericTypeBuilder<P> buildNumber();

    NullTypeBuilder<P> buildNull();

    ObjectTypeBuilder<P> buildObject();

    ArrayTypeBuilder<P> buildArray();
}
