/*
 * Tests JsonPayloadUtil.toPayload, which turns an object or a Jackson tree into a payload that
 * serializes to JSON when written and carries no metadata. A null object or a null mapper gives no
 * payload at all. The write helper captures a payload's output as UTF-8 text.
 */
package com.elsatia.connector.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elsatia.util.json.JSONUtil;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

public class JsonPayloadUtilTest {

    /**
     * Only the public name field is serialized; the private hidden field has no getter and stays
     * out of the JSON.
     */
    public static class Item {
        public String name = "a";
        private int hidden = 1;
    }

    private static String write(Payload payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        payload.writeTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void testToPayload() throws IOException {
        Item item = new Item();
        Payload payload = JsonPayloadUtil.toPayload(item);
        assertEquals("{\"name\":\"a\"}", write(payload));
        assertNull(payload.getMetadata());
        // serialized at write time, with the object's state then
        item.name = "b";
        assertEquals("{\"name\":\"b\"}", write(payload));
        TreeNode tree = JSONUtil.parseNode(new ByteArrayInputStream("{\"t\":[1]}".getBytes("UTF-8")));
        assertEquals("{\"t\":[1]}", write(JsonPayloadUtil.toPayload(tree)));
    }

    @Test
    public void testNoPayloadAndEmptyObject() throws IOException {
        assertNull(JsonPayloadUtil.toPayload((Object) null));
        // A null mapper gives no payload either, even for a non-null object.
        assertNull(JsonPayloadUtil.toPayload(new Item(), (ObjectMapper) null));
        // no serializable properties: an empty object instead of a failure
        assertEquals("{}", write(JsonPayloadUtil.toPayload(new Object())));
    }
}
