/*
 * Provides static access to settings strings, icons, images, numbers, paths and colours from a
 * "Messages" resource bundle, and holds the application's shared GraphCollModel. On first use of
 * the class, the static block tries to load the bundle from an external "resources/" folder, falls
 * back to the classpath bundle if that fails, and then creates the model. The typed getters all go
 * through getString, and most of them fall back to a default when a value is missing or malformed.
 * getThresholdCode additionally reads a threshold script file chosen from a statistic's file path
 * or from a configured default.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import com.esotericsoftware.minlog.Log;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.GraphCollModel;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * A class to extract and wrap access to settings which are stored in an
 * associated properties file.
 */
public class GUISettingsManager {

    public static int DEAFULT_ICON_WIDTH = 16;
    public static int DEAFULT_ICON_HEIGHT = 16;

    private static ResourceBundle strings = null;

    /**
     * Single shared model read by the renderers and other views; it is created in the static
     * initialiser.
     */
    public static GraphCollModel model = null;

    static {
        // Any exception from the external load, including a missing bundle, falls back to the
        // bundle on the classpath.
        try {
            File folder = new File("resources/");
            strings = loadResourceBundle(folder, "Messages");
            Log.info("Loaded External Settings");
        } catch (Exception e) {
            strings = ResourceBundle.getBundle("Messages");
            Log.info("Loaded Internal Settings");
        }

        model = new GraphCollModel();
    }

    /**
     * Builds a class loader rooted at the folder, so that ResourceBundle looks for files such as
     * Messages.properties there using the default locale.
     */
    public static ResourceBundle loadResourceBundle(File folder, String name) throws MalformedURLException {

        // Convert File to a URL
        URL[] urls = new URL[]{folder.toURI().toURL()};
        ClassLoader loader = new URLClassLoader(urls);

        // Load the Bundle
        ResourceBundle res = ResourceBundle.getBundle(name, Locale.getDefault(), loader);

        return res;
    }

    public static String getThresholdCode(GroovyComparisonShim stat) {

        File defaultFile = new File(getString("stats.threshold"));

        if (stat != null) {
            // A "<statistic file>.threshold" file next to the statistic takes precedence over the
            // "stats.threshold" default when it exists.
            File thresholdFile = new File("" + stat.getFile() + ".threshold");
            if (thresholdFile.exists()) {
                defaultFile = thresholdFile;
            }
        }

        try {
            String src = GUIUtils.readFile(defaultFile);
            return src;
        } catch (Exception e) {
            Log.error("graphfactory", "Failed to load file into editor: " + defaultFile);
            GUIUtils.showWarning("Failed to load file: " + e.getMessage());
            // Read failures are logged and shown to the user as a warning, and the caller receives
            // null.
            return null;
        }

    }

    /**
     * Gets an Icon object by key.
     *
     * @param key Key of icon to load
     * @param nativeSize Whether to load an image with native dimensions
     * @return The icon
     */
    public static Icon getIcon(String key, boolean nativeSize) {

        // With nativeSize the image is loaded at its own dimensions; otherwise it is scaled to a
        // fixed 16×16.
        if (nativeSize) {
            ImageIcon ii = new ImageIcon(getString(key));
            return ii;
        }

        Icon ii = getIcon(key, 16, 16);
        return ii;
    }

    public static Icon getIcon(String key) {
        Icon ii = getIcon(key, DEAFULT_ICON_WIDTH, DEAFULT_ICON_HEIGHT);
        return ii;
    }

    /**
     * The setting value is used as an image file path, and the image is drawn scaled into a new
     * x-by-y ARGB buffer.
     */
    public static Icon getIcon(String key, int x, int y) {
        ImageIcon ii = new ImageIcon(GUISettingsManager.getString(key));
        Image i = ii.getImage();
        BufferedImage bi = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);

        Graphics g = bi.createGraphics();
        g.drawImage(i, 0, 0, x, y, null);

        return new ImageIcon(bi);

    }

    public static Image getImage(String key) {

        Image image;
        try {
            // Returns null when the file cannot be read, so callers must check the result.
            image = ImageIO.read(new File(getString(key)));
        } catch (IOException e) {
            Log.error("Could not load image " + key);
            return null;
        }

        return image;
    }

    public static int getInt(String key) {
        try {
            String value = getString(key);
            int val = Integer.parseInt(value);
            return val;
        } catch (Exception ex) {
            // Any missing or non-numeric value yields 10.
            return 10;
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            String value = getString(key);
            int val = Integer.parseInt(value);
            return val;
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static float getFloat(String key) {
        try {
            String value = getString(key);
            double val = Double.parseDouble(value);
            return (float) val;
        } catch (Exception ex) {
            // Missing or unparseable values yield 1.0.
            return (float) 1.0;
        }
    }

    public static String getString(String key) {
        return GUISettingsManager.getString(key, null);
    }

    /**
     * When the bundle loaded, a missing key makes strings.getString throw, and the catch then
     * returns defaultValue, which may be null.
     */
    public static String getString(String key, String defaultValue) {

        if (strings == null) {
            // Without a bundle, the supplied default is returned, or a fixed error message when no
            // default was given.
            return (defaultValue != null ? defaultValue : "Could not find Messages.properties file.");
        }

        String rawString = defaultValue;
        try {
            rawString = strings.getString(key);
            // Re-decodes the bundle's ISO-8859-1 characters as UTF-8, so properties files saved as
            // UTF-8 produce the intended non-ASCII text.
            return new String(rawString.getBytes("ISO-8859-1"), "UTF-8");
        } catch (Exception e) {
            if (e instanceof UnsupportedEncodingException) {
                Log.error("Found a non UTF-8 string in Messages.properties (" + key + ").", e);
            }
            return rawString;
        }
    }

    public static String getPath(String key) {
        String raw = GUISettingsManager.getString(key);
        // Converts "/" separators in configured paths to the platform separator in ObteroBox.SEP.
        String fixed = raw.replaceAll("/", ObteroBox.SEP);
        return fixed;
    }

    public static String getPath(String key, String defaultValue) {
        String raw = GUISettingsManager.getString(key);

        if (raw != null) {
            String fixed = raw.replaceAll("/", ObteroBox.SEP);
            return fixed;
        }

        // Used when the key has no value.
        return defaultValue;

    }

    public static Color getColor(String key, Color def) {

        try {
            // Color.decode accepts values such as "#FF8800"; a malformed value, or a null from
            // getString, yields the given default.
            return Color.decode(getString(key));
        } catch (NumberFormatException | NullPointerException nfe) {
            Log.error("settings", "Error loading colour: " + nfe.getMessage());
            return def;
        }

    }
    
    public static Color getColor(String key, Color def, float alpha) {
        
        Color fromFile = GUISettingsManager.getColor(key, def);
        // Keeps the configured RGB and applies the given alpha in the 0.0–1.0 range.
        Color desired = new Color(fromFile.getRed() / 255.0f, fromFile.getGreen() / 255.0f, fromFile.getBlue() / 255.0f, alpha);
        return desired;
        
    }

    private static GUISettingsManager instance = null;

    protected GUISettingsManager() {

    }

    /**
     * Lazily creates one shared instance, synchronised so that concurrent first calls cannot
     * create two.
     */
    public static synchronized GUISettingsManager getInstance() {
        if (instance == null) {
            instance = new GUISettingsManager();
        }
        return instance;
    }

}
