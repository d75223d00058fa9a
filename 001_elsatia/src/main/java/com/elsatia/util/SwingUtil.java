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

public class SwingUtil
{
    private static final Logger logger = Logger.getLogger("com.elsatia.util");

    /**
     * Set application's look and feel based on hosting environment.
     */
    public static void setLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            // Failure is only logged at FINE, and the current look and feel stays.
            logger.log(Level.FINE, "Errors occurred setting look and feel of UI Manager: " + e.getMessage(), e);
        }
    }
    
    /**
     * Load an icon from the given URL, scaled to the given size.
     */
    public static ImageIcon buildImageIcon(URL url, Dimension size)
    {
        ImageIcon image = new ImageIcon(url);
        // Width and height are cast to int, so fractional sizes are truncated.
        image.setImage(image.getImage().getScaledInstance((int) size.getWidth(), (int) size.getHeight(), Image.SCALE_DEFAULT));
        return image;
    }
    
    /**
     * Center the given AWT window on the screen.
     * @param window target object.
     */
    public static void screenCenter(Window window)
    {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension dim = toolkit.getScreenSize();
        // The window is moved only when a screen size is available.
        if(dim != null)
        {
            // Subtraction happens before the cast. A 1920-wide screen and an 800-wide window give
            // x = 560, and a window larger than the screen gets a negative position.
            window.setLocation((int)(dim.getWidth() - window.getWidth())/2, (int)(dim.getHeight() - window.getHeight())/2);
        }
    }

}
