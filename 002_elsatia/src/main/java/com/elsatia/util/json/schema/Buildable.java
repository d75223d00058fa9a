/*
 * Read view of a built schema node: its item schema, its named properties and its node type.
 */
package com.elsatia.util.json.schema;

import com.elsatia.util.json.JSONUtil;

import java.util.Map;

public interface Buildable {
    Buildable getItems();
    Iterable<Map.Entry<String, Buildable>> getProperties();
    JSONUtil.NodeType getType();
}
