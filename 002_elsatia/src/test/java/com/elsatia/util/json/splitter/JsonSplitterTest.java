/*
 * Tests the streaming splitters that turn a JSON document into one Payload per array element.
 * JsonArraySplitter reads an array held in a named top-level field and records chosen top-level
 * fields on the way, while JsonRootArraySplitter reads a document whose root is an array. The
 * split helper writes each payload in turn and ends each one with ';', so an expected string shows
 * exactly which elements came out. It closes the splitter when done.
 */
package com.elsatia.util.json.splitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.connector.api.ConnectorException;
import com.elsatia.connector.api.Payload;
import com.elsatia.connector.api.PayloadMetadata;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import org.junit.Test;

public class JsonSplitterTest {

    private static InputStream in(String json) throws IOException {
        return new ByteArrayInputStream(json.getBytes("UTF-8"));
    }

    private static String split(JsonSplitter splitter) throws IOException {
        StringBuilder result = new StringBuilder();
        for (Payload payload : splitter) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            payload.writeTo(out);
            result.append(out.toString("UTF-8")).append(';');
        }
        splitter.close();
        return result.toString();
    }

    private static JsonArraySplitter arraySplitter(String json, boolean failIfNotFound) throws IOException {
        // Every splitter built here reads the "items" array and records only the "total" and
        // "next" fields.
        return new JsonArraySplitter(in(json), "items", failIfNotFound, new HashSet<String>(Arrays.asList("total", "next")));
    }

    @Test
    public void testArraySplitter() throws IOException {
        JsonArraySplitter splitter = arraySplitter(
                "{\"total\":2,\"skip\":{\"next\":0},\"items\":[{\"a\":1},{\"b\":[{\"c\":2}]}],\"next\":\"p2\",\"total\":3}", true);
        // The nested array inside the second element stays part of that element; only direct
        // children of items become payloads.
        assertEquals("{\"a\":1};{\"b\":[{\"c\":2}]};", split(splitter));
        // top-level fields only, first value kept
        assertEquals(2, splitter.getFieldFoundValue("total").asInt());
        assertEquals("p2", splitter.getFieldFoundValue("next").asText());
        // items is not among the fields asked for, so it is not reported as found even though it
        // is top-level.
        assertFalse(splitter.wasFieldFound("items"));
    }

    @Test
    public void testArrayFieldMissingOrNotAnArray() throws IOException {
        for (String json : new String[] {"{\"total\":1}", "{\"items\":{\"a\":1}}"}) {
            try {
                // With failIfNotFound true, both a missing field and a non-array value under it
                // must fail, with the field name in the message.
                split(arraySplitter(json, true));
                fail(json);
            } catch (ConnectorException expected) {
                assertTrue(expected.getMessage().contains("items"));
            }
        }
        // not failing: no payloads, the fields still read, but not from inside the non-array value
        JsonArraySplitter splitter = arraySplitter("{\"items\":{\"next\":\"in\"},\"next\":\"out\"}", false);
        assertEquals("", split(splitter));
        assertEquals("out", splitter.getFieldFoundValue("next").asText());
        // a repeated array field is passed over whole as well
        splitter = arraySplitter("{\"items\":[{\"a\":1}],\"items\":[{\"next\":\"in\"}],\"next\":\"out\"}", true);
        assertEquals("{\"a\":1};", split(splitter));
        assertEquals("out", splitter.getFieldFoundValue("next").asText());
    }

    @Test
    public void testRootArraySplitter() throws IOException {
        PayloadMetadata metadata = new PayloadMetadata();
        // The expected output below shows that the scalar elements 2 and "s" give no payload and
        // the nested array contributes its object {"b":{}}.
        JsonRootArraySplitter splitter = new JsonRootArraySplitter(in("[{\"a\":1},2,\"s\",[{\"b\":{}}],{}]"), metadata);
        Iterator<Payload> iterator = splitter.iterator();
        assertSame(metadata, iterator.next().getMetadata());
        // not written: the same element again
        assertEquals("{\"a\":1};{\"b\":{}};{};", split(splitter));
        // The iterator taken before split is exhausted as well, so iterators of one splitter share
        // a single read position.
        assertFalse(iterator.hasNext());
        try {
            iterator.next();
            fail();
        } catch (NoSuchElementException expected) {
            // at end
        }
        // An empty root array gives no payloads and no error.
        assertEquals("", split(new JsonRootArraySplitter(in("[]"))));
        // Both an object root and empty input count as no array at the root.
        for (String json : new String[] {"{\"a\":[{}]}", ""}) {
            try {
                split(new JsonRootArraySplitter(in(json)));
                fail(json);
            } catch (ConnectorException expected) {
                // no array at the root
            }
        }
    }

    @Test
    public void testMalformedElements() throws IOException {
        try {
            split(new JsonRootArraySplitter(in("[{\"a\":1},{\"b\":}]")));
            fail();
        } catch (IOException expected) {
            // thrown by writeTo
        }
        try {
            // A stray token between elements breaks the iteration itself, which wraps the parser's
            // IOException in a ConnectorException.
            split(new JsonRootArraySplitter(in("[{\"a\":1} x]")));
            fail();
        } catch (ConnectorException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }
}
