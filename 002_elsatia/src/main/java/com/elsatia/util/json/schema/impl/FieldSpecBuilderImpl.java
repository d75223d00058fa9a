/*
 * Fills in one field entry, which the constructor creates under the parent node's
 * annotations.elsatia_fieldSpec.fields. The setters write lower-cased attribute keys into that
 * entry, and finish returns the parent so chaining continues there. The entry is attached at
 * construction, so its settings are kept whether or not finish is called.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.connector.api.annotation.DataType;
import com.elsatia.util.json.schema.FieldSpecBuilder;
import com.elsatia.util.json.schema.NestingBuilder;
import com.fasterxml.jackson.databind.node.ObjectNode;

class FieldSpecBuilderImpl<P extends NestingBuilder> implements FieldSpecBuilder<P> {
    private final P _parent;
    private final ObjectNode _root;

    public FieldSpecBuilderImpl(String name, P parent) {
        this._parent = parent;
        // A short-lived annotations helper is enough here, because it keeps no state beyond the
        // parent's node; repeating a name starts a new, empty entry.
        this._root = new ElsatiaAnnotations(parent.getObjectRoot()).addToFieldSpec(name);
    }

    @Override
    public P finish() {
        return _parent;
    }

    @Override
    public FieldSpecBuilder<P> withFilterable(boolean value) {
        addFieldSpecAttribute(ElsatiaAnnotations.FieldSpecAttribute.FILTERABLE, value);
        return this;
    }

    @Override
    public FieldSpecBuilder<P> withSelectable(boolean value) {
        addFieldSpecAttribute(ElsatiaAnnotations.FieldSpecAttribute.SELECTABLE, value);
        return this;
    }

    @Override
    public FieldSpecBuilder<P> withSelected(boolean value) {
        addFieldSpecAttribute(ElsatiaAnnotations.FieldSpecAttribute.SELECTED, value);
        return this;
    }

    @Override
    public FieldSpecBuilder<P> withSortable(boolean value) {
        addFieldSpecAttribute(ElsatiaAnnotations.FieldSpecAttribute.SORTABLE, value);
        return this;
    }

    @Override
    public FieldSpecBuilder<P> withType(DataType value) {
        // Unlike the boolean setters, this stores the string from the DataType's value() under the
        // key type.
        _root.put(ElsatiaAnnotations.FieldSpecAttribute.TYPE.getValue(), value.value());
        return this;
    }

    /**
     * Not part of FieldSpecBuilder; it exposes the field entry node, not the parent's node.
     */
    public ObjectNode getObjectRoot() {
        return _root;
    }

    private void addFieldSpecAttribute(ElsatiaAnnotations.FieldSpecAttribute attribute, boolean value) {
        // put replaces the key, so only the last value of a repeated setter remains;
        // withSortable(true).withSortable(false) leaves sortable false.
        _root.put(attribute.getValue(), value);
    }

}
