/*
 * Runs the JSON library end to end on fixed data. It builds a schema for an order and prints it.
 * It then streams a small document through JsonArraySplitter, which hands back each element of the
 * document's orders array as its own Payload to be written out and printed. After the loop, the
 * example reads the value the splitter recorded for the count field. The splitter is closed in the
 * finally block whether iteration succeeds or throws.
 */
package com.elsatia.examples;

import com.elsatia.connector.api.Payload;
import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.json.schema.SchemaBuilder;
import com.elsatia.util.json.splitter.JsonArraySplitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Example of the JSON library: builds the schema of an order with the builders, then splits a
 * document holding orders into one payload per order.
 */
public class JsonExample {

    public static void main(String[] args) throws IOException {
        SchemaBuilder schema = JSONUtil.newSchemaBuilder().withTitle("order").withRequired("id");
        // The schema requires id to be an integer of at least 1 and items to be an array of at
        // least one string. Each finish() closes the builder opened most recently, so the two
        // finish() calls at the end close the string definition and then the items array.
        schema.buildProperty("id").buildInteger().withMinimum(1).finish()
                .buildProperty("items").buildArray().withMinItems(1).buildDefinition().buildString().finish().finish();
        System.out.println("schema: " + schema.getSchema());

        String document = "{\"count\":2,\"orders\":[{\"id\":1,\"items\":[\"pen\"]},{\"id\":2,\"items\":[\"ink\",\"pad\"]}]}";
        // The charset is given by name, so getBytes may throw UnsupportedEncodingException, an
        // IOException that main declares.
        InputStream in = new ByteArrayInputStream(document.getBytes("UTF-8"));
        // "orders" selects the array to split, and the singleton set names count as a field whose
        // value getFieldFoundValue returns later. The document holds two orders, with id 1 and id
        // 2.
        JsonArraySplitter splitter = new JsonArraySplitter(in, "orders", Collections.singleton("count"));
        try {
            for (Payload payload : splitter) {
                // A fresh buffer for each payload keeps every printed line to a single order's
                // bytes.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                payload.writeTo(out);
                System.out.println("payload: " + out.toString("UTF-8"));
            }
            System.out.println("count: " + splitter.getFieldFoundValue("count"));
        } finally {
            splitter.close();
        }
    }
}
