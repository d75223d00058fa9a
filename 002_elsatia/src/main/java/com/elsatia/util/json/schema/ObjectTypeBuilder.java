/*
 * A nested object schema: a complex builder whose finish returns the enclosing builder P.
 */
package com.elsatia.util.json.schema;

public interface ObjectTypeBuilder<P extends NestingBuilder> extends ComplexTypeBuilder<ObjectTypeBuilder<P>>, NestedBuilder<P> {
}
