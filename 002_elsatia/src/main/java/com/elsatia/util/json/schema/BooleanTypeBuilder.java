/*
 * Builder contract for a boolean schema node, adding nothing beyond the simple-type settings.
 */
package com.elsatia.util.json.schema;

public interface BooleanTypeBuilder<P extends NestingBuilder> extends SimpleTypeBuilder<BooleanTypeBuilder<P>, P> {
}
