package com.elsatia.util.json.schema;

public interface StringTypeBuilder<P extends NestingBuilder> extends SimpleTypeBuilder<StringTypeBuilder<P>, P> {

    StringTypeBuilder<P> withMaxLength(int value);

    StringTypeBuilder<P> withMinLength(int value);

    /**
     * Stored as the standard format keyword, separate from the elsatia_dataFormat annotation.
     */
    StringTypeBuilder<P> withFormat(String value);

    StringTypeBuilder<P> withPattern(String value);
}
