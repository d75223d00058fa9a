/*
 * Settings shared by the schema builders; each setter returns T, the concrete builder, so calls
 * can be chained.
 */
package com.elsatia.util.json.schema;

public interface CommonBuilder<T> {

    T withId(String value);

    T withDescription(String value);

    T withTitle(String value);

    T withIgnoreForFilters(boolean value);

    T withIgnoreForSelection(boolean value);

    T withIgnoreForSort(boolean value);
}
