/*
 * Builder contract for a null schema node, with only the simple-type settings.
 */
package com.elsatia.util.json.schema;

public interface NullTypeBuilder<P extends NestingBuilder> extends SimpleTypeBuilder<NullTypeBuilder<P>, P> {
}
