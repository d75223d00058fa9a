/*
 * Wraps one schema node. BaseBuilder writes ignore flags and data types through it, and
 * FieldSpecBuilderImpl gets per-field entries from it. The layout is
 * annotations.elsatia_fieldSpec, holding the ignore flags and a fields map, plus
 * annotations.elsatia_dataFormat. An instance keeps no state beyond the node, so separate
 * instances over the same node see and extend the same tree.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.connector.api.annotation.DataType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Locale;

/**
 * Writes Elsatia metadata under an "annotations" object inside one schema node, creating each
 * intermediate object on first use.
 */
class ElsatiaAnnotations {

    private static final String ELSATIA_FIELD_SPEC_FIELDS = "fields";
    private static final String ELSATIA_FIELD_SPEC = "elsatia_fieldSpec";
    private static final String ELSATIA_DATA_TYPE = "dataType";
    private static final String ELSATIA_DATA_FORMAT = "elsatia_dataFormat";
    private static final String ELSATIA_FORMAT = "format";
    private static final String ELSATIA_ANNOTATIONS = "annotations";

    private final ObjectNode _root;

    public ElsatiaAnnotations(ObjectNode root) {
        this._root = root;
    }


    public void addToFieldSpec(FieldSpecIgnore spec, boolean value) {
        // The flag sits beside the fields map inside elsatia_fieldSpec, for example
        // elsatia_fieldSpec.ignoreForSort true.
        getFieldSpec().put(spec.getValue(), value);
    }

    /**
     * Adds an empty entry under annotations.elsatia_fieldSpec.fields; a repeated name replaces the
     * earlier entry and its settings.
     */
    public ObjectNode addToFieldSpec(String fieldName) {
        ObjectNode field = _root.objectNode();
        getFields().set(fieldName, field);
        return field;
    }


    public void addDataType(DataType dataType, String format) {
        // Reuses an existing elsatia_dataFormat object, so other keys already in it survive.
        ObjectNode elsatiaDataFormat = getOrCreateNew(getAnnotations(), ELSATIA_DATA_FORMAT);
        elsatiaDataFormat.put(ELSATIA_DATA_TYPE, dataType.value());
        // Jackson stores a null format as an explicit JSON null.
        elsatiaDataFormat.put(ELSATIA_FORMAT, format);
    }


    private ObjectNode getFields() {
        return getOrCreateNew(getFieldSpec(), ELSATIA_FIELD_SPEC_FIELDS);
    }

    private ObjectNode getFieldSpec() {
        return getOrCreateNew(getAnnotations(), ELSATIA_FIELD_SPEC);
    }

    private ObjectNode getAnnotations() {
        return getOrCreateNew(_root, ELSATIA_ANNOTATIONS);
    }

    private static ObjectNode getOrCreateNew(ObjectNode _node, String fieldName) {
        // hasNonNull treats a missing key and an explicit JSON null alike, so a null placeholder
        // is replaced by a fresh object. An existing non-null value must be an object, otherwise
        // the cast below throws ClassCastException.
        if (!_node.hasNonNull(fieldName)) {
            _node.set(fieldName, _node.objectNode());
        }
        return (ObjectNode) _node.get(fieldName);
    }

    /**
     * Keys of the node-level ignore flags written by addToFieldSpec(FieldSpecIgnore, boolean).
     */
    public enum FieldSpecIgnore {

        IGNORE_FOR_FILTERS("ignoreForFilters"),
        IGNORE_FOR_SELECTION("ignoreForSelection"),
        IGNORE_FOR_SORT("ignoreForSort");

        private final String _value;

        FieldSpecIgnore(String value) {
            this._value = value;
        }

        public String getValue() {
            return _value;
        }
    }

    /**
     * Keys inside one per-field entry; FieldSpecBuilderImpl writes them through getValue.
     */
    public enum FieldSpecAttribute {

        FILTERABLE,
        SELECTABLE,
        SELECTED,
        SORTABLE,
        TYPE;

        /**
         * Lower-cased enum name, in any default locale, so SORTABLE is written as "sortable".
         */
        public String getValue() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
