/*
 * Tests three small helpers: OS detection against the os.name property, and the close order of
 * DBUtil.closeQuietly over a mixed argument list. When a display is present, it also tests
 * SwingUtil's look-and-feel setup, icon scaling and window centering. The JDBC objects are dynamic
 * proxies that record each close call in a shared list, so the test can read the order afterwards.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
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
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Small helpers through 001's own SystemUtil, DBUtil and SwingUtil. */
public class SmallHelpersCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a proxy of the given interface whose close appends the declaring interface's simple
	 * name to closed and then, when fail is set, throws SQLException; every other method returns
	 * null.
	 */
	private static Object closing(Class<?> type, final List<String> closed, final boolean fail) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("close")) {
					closed.add(method.getDeclaringClass().getSimpleName());
					if (fail) {
						throw new SQLException("close failed");
					}
				}
				return null;
			}
		});
	}

	@Test
	public void testSystemAndDatabaseHelpers() {
		assertEquals(System.getProperty("os.name").toLowerCase().startsWith("windows"), SystemUtil.isWindowsVariant());

		// result sets first, then statements, then connections, whatever the order given
		List<String> closed = new ArrayList<String>();
		// The null and String arguments are passed over, and the statement's SQLException on close
		// does not stop the connection from being closed afterwards.
		DBUtil.closeQuietly(closing(Connection.class, closed, false), null, "text",
				closing(Statement.class, closed, true), closing(ResultSet.class, closed, false));
		assertEquals(Arrays.asList("ResultSet", "Statement", "Connection"), closed);
	}

	@Test
	public void testSwingHelpersOnADisplay() throws Exception {
		// Skips the test rather than failing it on a headless JVM, where a Frame and the screen
		// size are not available.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		SwingUtil.setLookAndFeel();

		File png = tmp.newFile("icon.png");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
		// The 40 by 20 image is scaled to the requested 16 by 8.
		ImageIcon icon = SwingUtil.buildImageIcon(png.toURI().toURL(), new Dimension(16, 8));
		assertEquals(16, icon.getIconWidth());
		assertEquals(8, icon.getIconHeight());

		Frame frame = new Frame();
		try {
			frame.setSize(200, 100);
			SwingUtil.screenCenter(frame);
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// Centering puts the left edge at half the free width: on a 1920-pixel-wide screen,
			// (1920 - 200) / 2 = 860; the assertion uses integer division, so an odd free width
			// rounds down.
			assertEquals((screen.width - 200) / 2, frame.getX());
			assertEquals((screen.height - 100) / 2, frame.getY());
		} finally {
			// dispose in finally releases the native frame even when an assertion fails.
			frame.dispose();
		}
	}
}
