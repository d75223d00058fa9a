/*
 * Tests PropertyUtil: storing properties in key-part order, an atomic store that leaves the old
 * file in place when it fails, indexed list properties, typed getters, the entries view and
 * copying that flattens defaults. The helper props builds Properties from alternating keys and
 * values. The helper body joins a stored file's non-comment lines with '|', so key order can be
 * compared while the header and timestamp comments are ignored.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Properties props(String... keyValues) {
        Properties props = new Properties();
        // Reads keys and values in pairs, so an odd count would run past the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    private static String body(File file) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath())) {
            // Drops the "#" lines, which include the header comment and the timestamp line that
            // Properties.store writes.
            if (!line.startsWith("#")) {
                body.append(line).append('|');
            }
        }
        return body.toString();
    }

    @Test
    public void testStoresInKeyPartOrderAndLoadsBack() throws Exception {
        Properties props = props("b.x", "1", "a.z", "2", "a.b.c", "3", "list.2", "y", "list.10", "x");
        File file = new File(tmp.getRoot(), "settings.properties");
        PropertyUtil.storeAtomic(file, props, "settings");
        // Read as ISO-8859-1, the encoding Properties.store writes, to check the header comes
        // first.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("#settings"));
        // "a.z" sorts before "a.b.c", and "list.10" before "list.2", so index parts compare as
        // text and not as numbers.
        assertEquals("a.z=2|a.b.c=3|b.x=1|list.10=x|list.2=y|", body(file));
        assertEquals(props, PropertyUtil.load(file));
        assertEquals(props, PropertyUtil.load(file.toURI().toURL()));

        File synced = new File(tmp.getRoot(), "synced.properties");
        // Storing with the true flag gives the same body as the atomic store.
        PropertyUtil.store(synced, props, true);
        assertEquals(body(file), body(synced));
    }

    @Test
    public void testFailedAtomicStoreLeavesTheOldFile() throws Exception {
        File file = new File(tmp.getRoot(), "keep.properties");
        PropertyUtil.storeAtomic(file, props("k", "old"));
        Properties bad = props("k", "new");
        // A non-String key makes the store fail partway with a ClassCastException.
        bad.put(TimeUnit.SECONDS, "not a string key");
        try {
            PropertyUtil.storeAtomic(file, bad);
            fail("stored a non-string key");
        } catch (ClassCastException expected) {
        }
        // The old content survives the failed store.
        assertEquals(props("k", "old"), PropertyUtil.load(file));
        // No temporary file is left next to the target.
        assertEquals(Collections.singletonList("keep.properties"), Arrays.asList(tmp.getRoot().list()));
        try {
            PropertyUtil.load("no/such/settings.properties");
            fail("missing resource loaded");
        } catch (IOException expected) {
        }
    }

    @Test
    public void testListPropertiesRoundTrip() {
        Properties props = new Properties();
        // The list is stored with a "names.size" count of 4; both the null and the blank element
        // read back as null.
        PropertyUtil.setListProperty(props, "names", Arrays.asList("one", null, " ", "four"));
        assertEquals("4", props.getProperty("names.size"));
        assertEquals(Arrays.asList("one", null, null, "four"), PropertyUtil.getListProperty(props, "names"));
        // A missing list gives an empty list, not null.
        assertTrue(PropertyUtil.getListProperty(props, "none").isEmpty());

        Properties first = props("host", "h1", "opts.a", "A", "opts.b", "B");
        Properties second = props("host", "h2", "port", "2");
        PropertyUtil.setListProperties(props, "conn", Arrays.asList(first, second));
        // The "opts" prefix brings back opts.a and opts.b along with the listed keys.
        List<Properties> back = PropertyUtil.getListProperties(props, "conn", new String[] {"host", "port"}, new String[] {"opts"});
        assertEquals(Arrays.asList(first, second), back);
        // Without a prefix argument only the listed keys come back, so the opts entries are
        // dropped.
        assertEquals(Arrays.asList(props("host", "h1"), second), PropertyUtil.getListProperties(props, "conn", new String[] {"host", "port"}));

        // Writing a shorter list removes the old entries, leaving only the first element and the
        // size under "conn.".
        PropertyUtil.setListProperties(props, "conn", Arrays.asList(props("host", "h3")));
        assertEquals(props("0.host", "h3", "size", "1"), PropertyUtil.getPropertiesStartingWith(props, "conn."));
        try {
            // An empty prefix is rejected with a NullPointerException.
            PropertyUtil.setListProperties(props, "", Arrays.asList(first));
            fail("empty prefix accepted");
        } catch (NullPointerException expected) {
        }
    }

    private enum Mode { FAST, Slow }

    @Test
    public void testTypedGettersAndSetProperty() {
        Properties props = props("flag", " TRUE ", "n", "12", "d", "bad", "mode", "fast", "blank", " ");
        assertEquals(Boolean.TRUE, PropertyUtil.getBooleanProperty(props, "flag"));
        // A blank value reads as null.
        assertNull(PropertyUtil.getBooleanProperty(props, "blank"));
        assertTrue(PropertyUtil.getBooleanProperty(props, "none", true));
        assertEquals(Long.valueOf(12), PropertyUtil.getLongProperty(props, "n"));
        // "bad" is not a number, so the default is returned.
        assertEquals(7L, PropertyUtil.getLongProperty(props, "d", 7L));
        assertEquals(1.5, PropertyUtil.getDoubleProperty(props, "d", 1.5), 0.0);
        // "fast" matches FAST regardless of case.
        assertEquals(Mode.FAST, PropertyUtil.getEnumProperty(Mode.class, props, "mode"));
        assertEquals(Mode.Slow, PropertyUtil.getEnumProperty(Mode.class, props, "d", Mode.Slow));

        // Returns the previous value, null here, and stores the enum by its name.
        assertNull(PropertyUtil.setProperty(props, "mode2", Mode.Slow));
        assertEquals("Slow", props.getProperty("mode2"));
        // A blank value removes the key and returns the old "12".
        assertEquals("12", PropertyUtil.setProperty(props, "n", " "));
        assertFalse(props.containsKey("n"));
    }

    @Test
    public void testEntriesWriteThroughAndCopyFlattensDefaults() {
        // "inherited" lives only in the defaults table, not in props itself.
        Properties props = new Properties(props("inherited", "d"));
        props.setProperty("own", "1");
        props.setProperty("gone", "2");
        for (Iterator<Map.Entry<String, String>> it = PropertyUtil.entries(props).iterator(); it.hasNext();) {
            Map.Entry<String, String> e = it.next();
            if (e.getKey().equals("own")) {
                // setValue writes through to props, as the copy below shows.
                e.setValue("changed");
            } else if (e.getKey().equals("gone")) {
                it.remove();
                try {
                    // A second remove without another next() must fail, as with any standard
                    // iterator.
                    it.remove();
                    fail("removed twice");
                } catch (IllegalStateException expected) {
                }
            }
        }
        // The copy holds the default "inherited" as an ordinary entry, the changed value, and no
        // "gone".
        assertEquals(props("own", "changed", "inherited", "d"), PropertyUtil.copy(props));
        Properties dest = props("x", "1");
        // A null source leaves dest unchanged and returns that same instance.
        assertSame(dest, PropertyUtil.copy(null, dest));
        assertEquals(props("x", "1"), dest);
    }
}
