package com.elsatia.util;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Contains common Swing utility methods
 */
public class SwingUtil {

	private static final Logger logger = LogUtil.getLogger(SwingUtil.class);

	/**
	 * Set the Look And Feel of the UI.
     */
    public static void setLookAndFeel() {
        try {
            // A failure is only logged at FINE, so the UI keeps its current look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            logger.log(Level.FINE, "Errors occurred setting look and feel of UI Manager: " + e.getMessage(), e);
        }
    }
    
    /**
     * Scale an ImageIcon and return the scaled result.
     * 
     * @param url Image URL.
     * @param size Desired size.
     * @return ImageIcon that has been scaled to size.
     */
    public static ImageIcon buildImageIcon(URL url, Dimension size) {
    	ImageIcon image = new ImageIcon(url);
	    // Width and height are truncated to int before scaling with the default algorithm.
	    image.setImage(image.getImage().getScaledInstance((int) size.getWidth(), (int) size.getHeight(), Image.SCALE_DEFAULT));
	    return image;
    }

    /**
     * Center a window on the primary monitor.  This method
     * should be called AFTER setting the size of the window.
     * 
     * @param window Window to be repositioned.
     */
    public static void screenCenter(Window window) {
        final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        if (dim != null) {
            // The position uses the window's current size, which is why sizing must come first. A
            // window larger than the screen gets negative coordinates.
            window.setLocation((int) (dim.getWidth() - window.getWidth()) / 2, (int) (dim.getHeight() - window.getHeight()) / 2);
        }
    }
}
