package com.elsatia.connector.api;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.OutputStream;

public class JsonPayloadUtil extends BasePayload {

    /**
     * One mapper shared by every call that takes no mapper. With access-modifier overriding off,
     * reflection will not force non-public members open. With FAIL_ON_EMPTY_BEANS off, an object
     * with no serializable properties is written as an empty object instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /**
     * Creates a new JSON payload of the given {@code object}
     *
     * @param object
     *         The object that represents the JSON payload.
     *
     * @return the new JSON payload
     */
    public static Payload toPayload(final Object object) {
        return toPayload(object, MAPPER);
    }

    /**
     * Creates a new JSON payload of the given {@code object} with a specified {@link ObjectMapper}
     *
     * @param object
     *         The object that represents the JSON payload.
     * @param mapper
     *         The object mapper to be used.
     *
     * @return the new JSON payload
     */
    public static Payload toPayload(final Object object, final ObjectMapper mapper) {
        // A null object, a null mapper or a type the mapper cannot serialize yields null rather
        // than a payload, so callers must check for null.
        if (object == null || mapper == null || !mapper.canSerialize(object.getClass())) {
            return null;
        }
        return new BasePayload() {
            @Override
            public void writeTo(final OutputStream os) throws IOException {
                // Serialization happens at write time, not at creation. Each writeTo serializes
                // the object again with its state at that moment.
                mapper.writeValue(os, object);
            }
        };
    }

    /**
     * Creates a new JSON payload of the given {@code treeNode} using the Jackson model.
     *
     * @param treeNode
     *         The object that represents the JSON payload.
     *
     * @return the new JSON payload
     */
    public static Payload toPayload(final TreeNode treeNode) {
        // The cast sends the node through the Object overload, so it is written with the shared
        // MAPPER.
        return toPayload((Object) treeNode);
    }
}
