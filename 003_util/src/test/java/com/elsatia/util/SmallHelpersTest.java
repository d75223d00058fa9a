/*
 * Tests a mix of helpers: argument checks that return their input, OS and Java version detection,
 * quiet closing of JDBC resources, capture of the standard streams, temporary log levels, icon
 * scaling and window placement. JDBC objects come from dynamic proxies that record each call made
 * on them. The display test is skipped on headless machines.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Args, SystemUtil, ProgramExecUtility, SwingUtil, DBUtil and TestUtil.
 */
public class SmallHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the IllegalArgumentException message, or passed if nothing is thrown; any other
     * exception escapes and fails the test.
     */
    private static String failure(Runnable check) {
        try {
            check.run();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        return "passed";
    }

    @Test
    public void testArgsReturnTheirInputOrFail() {
        List<String> list = Arrays.asList("a");
        // The checks return the very argument, untrimmed, and -0.0 does not count as negative.
        assertSame(list, Args.notEmpty(list, null));
        assertEquals(" x", Args.notBlank(" x", "name"));
        assertEquals(-0.0, Args.notNegative(-0.0, null), 0.0);
        // A null or blank message falls back to the default text, as the single-space message
        // shows.
        assertEquals("argument must be not null", failure(() -> Args.notNull(null, " ")));
        assertEquals("list needed", failure(() -> Args.notEmpty(Collections.emptyList(), "list needed")));
        // notEmpty also applies to strings, and notNegative applies to long and float values as
        // well.
        assertEquals("argument must be not empty", failure(() -> Args.notEmpty("", null)));
        assertEquals("argument must be not blank", failure(() -> Args.notBlank("  ", null)));
        assertEquals("argument must be not negative", failure(() -> Args.notNegative(-1L, null)));
        assertEquals("argument must be not negative", failure(() -> Args.notNegative(-0.5f, null)));
    }

    @Test
    public void testOperatingSystemAndJavaVersionOrder() {
        // Matching is by the Windows prefix; any other name, and null, give OTHER rather than
        // failing.
        assertEquals(ProgramExecUtility.OsType.WINDOWS, ProgramExecUtility.OsType.fromOsName("Windows Server 2019"));
        assertEquals(ProgramExecUtility.OsType.OTHER, ProgramExecUtility.OsType.fromOsName("Linux"));
        assertEquals(ProgramExecUtility.OsType.OTHER, ProgramExecUtility.OsType.fromOsName(null));
        assertEquals(System.getProperty("os.name").startsWith("Windows"), SystemUtil.isWindowsVariant());
        assertTrue(SystemUtil.JavaVersion.JAVA_8.isAtLeast(SystemUtil.JavaVersion.JAVA_7));
        // An unknown version does not satisfy an at-least check against JAVA_7.
        assertFalse(SystemUtil.JavaVersion.OTHER.isAtLeast(SystemUtil.JavaVersion.JAVA_7));
    }

    @Test
    public void testDbResourcesCloseInOrderDespiteFailures() {
        final List<String> closed = new ArrayList<String>();
        Object rs = jdbc(ResultSet.class, closed, false);
        Object stmt = jdbc(Statement.class, closed, true);
        Object conn = jdbc(Connection.class, closed, false);
        // The arguments come as connection, null, statement, a string and result set, yet closing
        // runs result set, then statement, then connection. Null and the non-JDBC string are
        // skipped, and the statement's SQLException does not stop the connection from closing.
        DBUtil.closeQuietly(conn, null, stmt, "not jdbc", rs);
        assertEquals("[ResultSet, Statement, Connection]", closed.toString());
    }

    private static Object jdbc(final Class<?> type, final List<String> closed, final boolean fails) {
        // Every method call, not only close, is logged under the interface's simple name and
        // returns null; when fails is set the call throws SQLException instead.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
                closed.add(type.getSimpleName());
                if (fails) {
                    throw new SQLException("close failed");
                }
                return null;
            }
        });
    }

    @Test
    public void testCapturesOutputAndRestoresLogLevels() {
        TestUtil.beginCaptureStdout();
        TestUtil.beginCaptureStderr();
        try {
            // The non-ASCII text checks that captured output keeps such characters intact.
            System.out.println("ünï out");
            System.err.print("err");
            assertEquals("ünï out" + System.lineSeparator(), TestUtil.getCapturedStdout());
            // Reading the captured text also clears it, so a second read is empty.
            assertEquals("", TestUtil.getCapturedStdout());
            assertEquals("err", TestUtil.getCapturedStderr());
        } finally {
            TestUtil.restoreStdout();
            TestUtil.restoreStderr();
        }
        try {
            // Once restored, reading the capture throws IllegalStateException.
            TestUtil.getCapturedStdout();
            fail("capture still on");
        } catch (IllegalStateException expected) {
        }

        Logger elsatia = Logger.getLogger("com.elsatia");
        Logger util = Logger.getLogger("com.elsatia.util");
        Level before = elsatia.getLevel();
        TestUtil.quietElsatiaLog();
        // disableLog turns off the logger for the class's package, com.elsatia.util here, while
        // quietElsatiaLog sets com.elsatia to SEVERE.
        TestUtil.disableLog(Args.class);
        assertEquals(Level.SEVERE, elsatia.getLevel());
        assertEquals(Level.OFF, util.getLevel());
        // The first restore undoes only the latest change, the util logger; the later calls bring
        // com.elsatia back to the level saved before.
        TestUtil.restoreLog();
        assertEquals(null, util.getLevel());
        assertEquals(Level.SEVERE, elsatia.getLevel());
        TestUtil.restoreLog();
        TestUtil.restoreLog();
        assertEquals(before, elsatia.getLevel());
    }

    @Test
    public void testScalesIcons() throws Exception {
        File png = tmp.newFile("icon.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // The 8 by 8 image is scaled to exactly 32 by 16, so its aspect ratio is not kept.
        ImageIcon icon = SwingUtil.buildImageIcon(png.toURI().toURL(), new Dimension(32, 16));
        assertEquals(32, icon.getIconWidth());
        assertEquals(16, icon.getIconHeight());
    }

    @Test
    public void testCentersWindowAndSetsLookAndFeel() {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        SwingUtil.setLookAndFeel();
        assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
        JFrame frame = new JFrame();
        try {
            frame.setSize(200, 100);
            SwingUtil.screenCenter(frame);
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // The expected location uses integer division, so an odd leftover pixel falls to the
            // right or bottom.
            assertEquals(new Point((screen.width - 200) / 2, (screen.height - 100) / 2), frame.getLocation());
        } finally {
            frame.dispose();
        }
    }
}
