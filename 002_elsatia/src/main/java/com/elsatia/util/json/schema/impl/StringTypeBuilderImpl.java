/*
 * Builds a string-typed schema property and adds fluent setters for the length limits, format and
 * pattern keywords; each records one attribute and returns this builder so calls can be chained.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.NestingBuilder;
import com.elsatia.util.json.schema.StringTypeBuilder;

/**
 * Builder implementation for {@linkplain StringTypeBuilder}
 *
 */
class StringTypeBuilderImpl<P extends NestingBuilder> extends BaseSimpleTypeBuilder<StringTypeBuilder<P>, P> //
    implements StringTypeBuilder<P> {

    public StringTypeBuilderImpl(String name, P parent) {
        super(name, JSONUtil.NodeType.STRING, parent);
    }

    @Override
    public StringTypeBuilder<P> withMaxLength(int value) {
        addAttribute("maxLength", value);
        return this;
    }

    @Override
    public StringTypeBuilder<P> withMinLength(int value) {
        addAttribute("minLength", value);
        return this;
    }

    @Override
    public StringTypeBuilder<P> withFormat(String value) {
        addAttribute("format", value);
        return this;
    }

    @Override
    public StringTypeBuilder<P> withPattern(String value) {
        // The regular expression text is stored as given under the pattern keyword; it is not
        // compiled or checked here.
        addAttribute("pattern", value);
        return this;
    }
}
