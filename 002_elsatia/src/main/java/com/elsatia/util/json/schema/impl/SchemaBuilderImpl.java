/*
 * Builds the root JSON schema document as an object node tagged with the draft-04 schema URL and
 * type object, which is returned live and can be cleared for reuse.
 */
package com.elsatia.util.json.schema.impl;

import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.SchemaBuilder;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Builder implementation for {@linkplain SchemaBuilder}
 *
 */
public class SchemaBuilderImpl extends BaseComplexBuilder<SchemaBuilder, SchemaBuilder> //
    implements SchemaBuilder {

    public SchemaBuilderImpl() {
        super(JSONUtil.getDefaultObjectMapper().createObjectNode());
        _root.put("$schema", JSONUtil.SchemaVersion.DRAFT_04.getVersionUrl());
        _root.put("type", JSONUtil.NodeType.OBJECT.value());
    }

    @Override
    public JsonNode getSchema() {
        return _root;
    }

    @Override
    public void reset() {
        // Removes every root key except these three, then empties the properties node so added
        // children go but the root node itself remains.
        _root.retain("$schema", "type", "properties");
        getProperties().removeAll();
    }

}
