/*
 * Builder contract shared by integer and number schema nodes: bounds, exclusive bounds and
 * multipleOf, all of which take int values.
 */
package com.elsatia.util.json.schema;

public interface NumericTypeBuilder<P extends NestingBuilder> extends SimpleTypeBuilder<NumericTypeBuilder<P>, P> {

    NumericTypeBuilder<P> withMaximum(int value);

    NumericTypeBuilder<P> withExclusiveMaximum(int value);

    NumericTypeBuilder<P> withMinimum(int value);

    NumericTypeBuilder<P> withExclusiveMinimum(int value);

    NumericTypeBuilder<P> withMultipleOf(int value);
}
