/*
 * A builder that owns a JSON object node into which child builders write.
 */
package com.elsatia.util.json.schema;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface NestingBuilder {
    ObjectNode getObjectRoot();
}
