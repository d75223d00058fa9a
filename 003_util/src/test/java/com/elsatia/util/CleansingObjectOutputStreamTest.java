/*
 * Verifies an object stream that rewrites problem objects while serializing. With the DISCARD
 * strategy non-serializable objects become null, and with FAIL they raise
 * NotSerializableException. Throwables are swapped for CleansedException copies that keep their
 * class name, message, cause and stack trace. An optional filter decides which throwables are kept
 * as they are, and objects whose class comes from a foreign class loader are dropped like
 * non-serializable ones.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.junit.Test;

public class CleansingObjectOutputStreamTest {

    /** Serializable on its own; rejected only when loaded by a foreign class loader. */
    public static class Payload implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Reads back with a plain ObjectInputStream, so each assertion sees exactly what the cleansing
     * stream put into the bytes.
     */
    private static Object roundTrip(CleansingObjectOutputStream.NotSerialStrategy strategy,
            CollectionUtil.Filter<Throwable> filter, Object obj) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CleansingObjectOutputStream out = new CleansingObjectOutputStream(bytes, strategy, filter);
        out.writeObject(obj);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void testProblemPartsAreCleansedOrDropped() throws Exception {
        XMLStreamException xmlError = new XMLStreamException("bad xml", new IOException("eof"));
        IllegalStateException plain = new IllegalStateException("fine");
        List<Object> parts = new ArrayList<Object>(Arrays.asList("text", new Object(), xmlError, plain, null));

        List<?> back = (List<?>) roundTrip(CleansingObjectOutputStream.NotSerialStrategy.DISCARD, null, parts);

        assertEquals("text", back.get(0));
        // The bare Object, not serializable, comes back as null under DISCARD.
        assertNull(back.get(1));
        // The XMLStreamException arrives as a CleansedException whose toString and first stack
        // frame match the original, with the cause kept.
        CleansedException cleansed = (CleansedException) back.get(2);
        assertEquals(XMLStreamException.class.getName(), cleansed.getOriginalName());
        assertEquals("javax.xml.stream.XMLStreamException: bad xml", cleansed.toString());
        assertEquals("eof", cleansed.getCause().getMessage());
        assertEquals(xmlError.getStackTrace()[0], cleansed.getStackTrace()[0]);
        // A plain IllegalStateException is written as itself, not cleansed.
        assertEquals(IllegalStateException.class, back.get(3).getClass());
        assertNull(back.get(4));
    }

    @Test
    public void testFailStrategyRejectsNonSerializableButStillCleansesThrowables() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Passing a null strategy falls back to FAIL.
        CleansingObjectOutputStream out = new CleansingObjectOutputStream(bytes, (CleansingObjectOutputStream.NotSerialStrategy) null);
        assertEquals(CleansingObjectOutputStream.NotSerialStrategy.FAIL, out.getNotSerialStrategy());
        try {
            out.writeObject(Arrays.asList("a", new Object()));
            fail("non-serializable part written");
        } catch (NotSerializableException expected) {
            // The message names the offending class.
            assertTrue(expected.getMessage().contains("java.lang.Object"));
        }

        // FAIL concerns only non-serializable objects; the throwable is still cleansed.
        Object back = roundTrip(CleansingObjectOutputStream.NotSerialStrategy.FAIL, null, new XMLStreamException("x"));
        assertTrue(back instanceof CleansedException);
    }

    @Test
    public void testExceptionFilterCleansesWhatItRejectsEvenErrors() throws Exception {
        CollectionUtil.Filter<Throwable> noErrors = new CollectionUtil.Filter<Throwable>() {
            @Override
            public boolean accept(Throwable t) {
                return !(t instanceof Error);
            }
        };
        // The filter rejects the AssertionError, so it is cleansed, while the accepted IOException
        // below keeps its own class.
        Object error = roundTrip(CleansingObjectOutputStream.NotSerialStrategy.FAIL, noErrors, new AssertionError("no"));
        assertEquals(AssertionError.class.getName(), ((CleansedException) error).getOriginalName());
        Object kept = roundTrip(CleansingObjectOutputStream.NotSerialStrategy.FAIL, noErrors, new IOException("io"));
        assertSame(IOException.class, kept.getClass());
    }

    @Test
    public void testClassesOfForeignLoadersAreRejected() throws Exception {
        URL testClasses = Payload.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent makes this loader define its own copy of Payload from the test classes, a
        // Class distinct from Payload.class.
        URLClassLoader foreign = new URLClassLoader(new URL[] {testClasses}, null);
        try {
            Class<?> foreignPayload = foreign.loadClass(Payload.class.getName());
            List<Object> parts = Arrays.asList(foreignPayload.newInstance(), new Payload());
            List<?> back = (List<?>) roundTrip(CleansingObjectOutputStream.NotSerialStrategy.DISCARD, null, parts);
            // Only the foreign-loaded instance is dropped; the locally loaded Payload survives.
            assertNull(back.get(0));
            assertEquals(Payload.class, back.get(1).getClass());
        } finally {
            foreign.close();
        }
    }
}
