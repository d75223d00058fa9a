/*
 * Type picker for an array's elements: whichever type is built is written under the key items
 * inside the array node itself, because the array builder is not a complex parent.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.schema.ArrayTypeBuilder;
import com.elsatia.util.json.schema.NestingBuilder;

class ArrayElementTypeBuilder<P extends NestingBuilder> extends CommonElementTypeBuilder<ArrayTypeBuilder<P>> {

    private static final String SCHEMA_ITEMS = "items";

    ArrayElementTypeBuilder(ArrayTypeBuilder<P> builder) {
        super(builder);
    }

    @Override
    protected String getName() {
        return SCHEMA_ITEMS;
    }
}
