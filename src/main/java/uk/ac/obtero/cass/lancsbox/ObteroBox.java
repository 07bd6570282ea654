/*
 * Starts the program: main either passes all arguments to the command-line tools or calls
 * startObteroBox, which sets the log level and UTF-8 output, loads fonts, compiles the Groovy
 * statistics under the configured stats folder, loads languages and scripts, sets the Swing look
 * and feel and builds the GraphCollUI. The font fields get values when the class loads and are
 * then replaced in turn by loadDefaultFonts, loadCustomFont and configureLookAndFeel, so that
 * order matters. The stats folder is walked one layer of subfolders at a time. The built UI and
 * the current progress dialog are kept in static fields for other classes to read.
 */
package uk.ac.obtero.cass.lancsbox;

import com.esotericsoftware.minlog.Log;

import java.awt.Font;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;
import java.util.regex.Matcher;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.log4j.xml.DOMConfigurator;

import uk.ac.obtero.cass.lancsbox.commandline.CommandLineTools;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.StatsType;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.popups.StatSelectPopup;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;
import uk.ac.obtero.cass.lancsbox.model.scripts.Scripts;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * Class containing the main method for the program.
 *
 */
public final class ObteroBox {
    /**
     * Resolved against the process working directory, like the other relative resource paths in
     * this class.
     */
    public static final File
            GROOVY_SOURCE_SCRIPT_HEADER_FILE = new File(
                    "./resources/groovy/header.groovy");
    public static final File
            GROOVY_SOURCE_LOOP_FILE = new File(
                    "./resources/groovy/loop.groovy");
    /**
     * The separator is passed through Matcher.quoteReplacement, which escapes a backslash, so SEP
     * can also go into a regex replacement string; NEWLINE_REGEX matches an LF with at most one CR
     * before it, so it covers both Unix and Windows line ends.
     */
    public static final String
            SEP = Matcher.quoteReplacement(System.getProperties().getProperty("file.separator")),
            NEWLINE = System.getProperty("line.separator"),
            NEWLINE_REGEX = "[\\r]{0,1}\\n";
    public static final String VERSION = "6.0";
    public static final String DATE = "2021-06-15";
    public static final String GROOVY_EXTENSION = ".groovy";
    /**
     * Stays null unless loadCustomFont loads a .ttf file; configureLookAndFeel then uses it as
     * FONT_3D.
     */
    public static Font CUSTOM_FONT = null;
    /**
     * Read as a float and used to size the custom font, while the Font constructors below take the
     * same setting as an int.
     */
    public static float FONT_SIZE = GUISettingsManager.getFloat("fonts.all.size");
    /**
     * These values are built when the class loads and survive only where loadDefaultFonts meets an
     * invalid font code; FONT_3D_DEFAULT starts as the very same object as FONT_3D.
     */
    public static Font FONT = new Font(
            "Dialog",
            Font.PLAIN,
            GUISettingsManager.getInt("fonts.all.size")),
            FONT_3D = new Font("Monospaced",
            Font.PLAIN,
            GUISettingsManager.getInt("fonts.all.size")),
            FONT_3D_DEFAULT = FONT_3D;

    /**
     * Set by the test entry points before startObteroBox runs; they stay set for the rest of the
     * process.
     */
    private static boolean enableTest = false,isVisible = true;

    /**
     * Null until startObteroBox builds a UI; it is set on the event thread in normal runs and on
     * the calling thread in test runs.
     */
    private static GraphCollUI globalUI;

    public static GraphCollUI getGlobalUI() {
        return globalUI;
    }

    /**
     * Holds only the most recently registered dialog; registering another one replaces it.
     */
    private static ProgressDialog _currentProgressDlg = null;

    public static void registerProgressDlg(ProgressDialog pDlg) { 
        _currentProgressDlg = pDlg;
    }
    
    public static ProgressDialog getCurrentProgressDlg() {
        return _currentProgressDlg;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ObteroBox() {

    }
    
    

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Logging is configured from a path relative to the working directory before any argument
        // is read, so both GUI and command-line modes use it.
        DOMConfigurator.configure("resources/log4j.xml");
        boolean isDebug = false, runObteroBox = true;
        // Only the first argument picks the mode: '-debug' starts the GUI with debug logging, any
        // other value sends all arguments to the command-line tools, and no arguments starts the
        // GUI normally.
        if (args.length >= 1) {
            if (args[0].equals("-debug")) {
                isDebug = true;
            } else {
                runObteroBox = false;
            }
        }
        // Built before the branch, so both modes have the statistics type dictionary.
        StatsType.createStatsTypeDictionary();

        if (runObteroBox) {
            startObteroBox(isDebug);
        } else {
            CommandLineTools.run(args);
        }
    }
    
    /**
     * With visible false, startObteroBox stops after setting the look and feel and returns null
     * without creating a UI.
     */
    public static GraphCollUI startObteroBoxTest(boolean isDebug,boolean visible) {
        isVisible = visible;
        enableTest = true;
        return startObteroBox(isDebug);
    }
    

    /**
     * Launches ObteroBox in test mode.
     *
     * @param isDebug true if ObteroBox is run on debug mode, false otherwise
     * @return the created UI, or null if it could not be created
     */
    public static GraphCollUI startObteroBoxTest(boolean isDebug) {
        enableTest = true;
        return startObteroBox(isDebug);
    }

    /**
     * Launches ObteroBox.
     *
     * @param isDebug true if ObteroBox is run on debug mode, false otherwise
     * @return the created UI in test mode, null otherwise
     */
    public static GraphCollUI startObteroBox(boolean isDebug) {
        // A new hook is added on every call, so starting twice in one process logs the shutdown
        // message twice.
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutDown()));
        // info-level log output by default
        Log.set(Log.LEVEL_INFO);
        if (isDebug) {
            Log.set(Log.LEVEL_DEBUG);
        }
        Log.info("#ObteroBox " + ObteroBox.VERSION + " (" + ObteroBox.DATE + ")");

        try {
            // Wraps the current stdout in an auto-flushing UTF-8 stream; every Java platform must
            // support UTF-8, so the catch branch is not expected to run.
            System.setOut(new PrintStream(System.out, true, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.error("Unable to set UTF8 log output.  This is not a problem but the logs will not output UTF8 characters.");
        }
        // Default fonts load before the custom font, because configureLookAndFeel later lets
        // CUSTOM_FONT override the FONT_3D chosen here.
        loadDefaultFonts();
        Log.info("Checking for a custom font.");
        loadCustomFont();

        Log.info("Compiling local statistics");
        File scriptDir = new File(GUISettingsManager.getString("stats.dir"));
        // Only logged; startup carries on without the local statistics.
        if (!scriptDir.isDirectory()) {
            Log.error("Stats list dir is not a directory!");
        }

        // Depth-first walk without recursion: each popped entry is one layer of subfolders from
        // loadStats, and loading each folder in it pushes that folder's own subfolders. For
        // stats/a/b the first call compiles the files in stats and returns [a]; loading a returns
        // [b]; loading b returns null and the stack empties.
        Stack<File[]> stack = new Stack<>();
        // If the setting does not name a directory, firstLayer is null, the loop never runs and no
        // local statistics are compiled.
        File[] firstLayer = scriptDir.isDirectory() ? loadStats(scriptDir) : null;
        if (firstLayer != null) {
            stack.add(firstLayer);
        }
        while (!stack.isEmpty()) {
            File[] layer = stack.pop();
            for (File each : layer) {
                File[] next = loadStats(each);
                if (next != null) {
                    stack.push(next);
                }
            }
        }

        String  collocateStats = GUISettingsManager.getString("stats.dir.collocate");
        if (GUISettingsManager.model.getStats(collocateStats) != null) {
            ArrayList<GroovyComparisonShim> StatsList = new ArrayList<>(GUISettingsManager.model.getStats(collocateStats));
            StatsList.sort(new StatSelectPopup.StatComparator());
        }


        Languages.loadLanguages();

        Log.info("Loading external scripts");
        Scripts.loadScripts(GUISettingsManager.getPath("scripts.dir"));

        configureLookAndFeel();
        // Test callers that asked for no visible UI stop here, after the look and feel is set but
        // before any window exists.
        if (!isVisible) return null;

        // In test mode the UI is built on the calling thread and returned; if memory runs out, a
        // message is shown and control falls through to return null.
        if (enableTest) {
            try {
                GraphCollUI gui = new GraphCollUI();
                globalUI = gui;
                return gui;
            } catch (OutOfMemoryError outOfMem) {
                System.gc();
                JOptionPane.showMessageDialog(null, "#ObteroBox ran out of memory."
                        + " You might be able to prevent this in future by loading "
                        + "fewer corpora at once, or reducing the number of "
                        + "open tabs. You could also increase the amount of "
                        + "memory available by changing the -Xmx JVM flag.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        if (!enableTest) {
            try {
                // Outside test mode the window is built on the Swing event thread and
                // invokeAndWait blocks until that is done; the UI is not returned, so callers get
                // null and reach it through getGlobalUI.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GraphCollUI gui = new GraphCollUI();
                            globalUI = gui;
                            gui.setLocationRelativeTo(null);
                        } catch (OutOfMemoryError outOfMem) {
                            System.gc();
                            JOptionPane.showMessageDialog(null, "#ObteroBox ran out of memory."
                                    + " You might be able to prevent this in future by loading "
                                    + "fewer corpora at once, or reducing the number of "
                                    + "open tabs. You could also increase the amount of "
                                    + "memory available by changing the -Xmx JVM flag.",
                                    "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });

            } catch (Exception ex) {
                // An interruption, or an exception thrown inside run, ends up here and is only
                // printed; startup still returns null.
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads default fonts from the settings
     * (<code>Messages.properties</code>).
     */
    private static void loadDefaultFonts() {
        // Codes 1 to 5 from the settings are mapped by fontFromInteger; an invalid code leaves the
        // matching field with its class-load value.
        int size = GUISettingsManager.getInt("fonts.all.size");
        String fontUi = fontFromInteger(GUISettingsManager.getInt("fonts.default.ui"));
        if (fontUi == null) {
            Log.error("The default 3d font was improperly configured."
                    + " Please select a valid option in Messages.properties.");
        } else {
            FONT = new Font(fontUi, Font.PLAIN, size);
        }

        String font3d = fontFromInteger(GUISettingsManager.getInt("fonts.default.3d"));
        if (font3d == null) {
            Log.error("The default 3d font was improperly configured."
                    + " Please select a valid option in Messages.properties.");
        } else {
            // The graph default takes its own size setting while FONT_3D takes the shared size;
            // for code 3 both become Monospaced.
            FONT_3D_DEFAULT = new Font(font3d, Font.PLAIN, GUISettingsManager.getInt("fonts.graph.size"));
            FONT_3D = new Font(font3d, Font.PLAIN, size);
        }
    }

    /**
     * Translates an int (1-5) into a font name understandable by Java
     *
     * @param fontInt - The integer referring to the font from the Messages.properties.
     * @return The font to use, null if the integer is not a valid option.
     */
    private static String fontFromInteger(int fontInt) {
        // Example: a setting of 2 gives DialogInput; 0, 6 or any negative value gives null.
        switch (fontInt) {
            case 5:
                return "SansSerif";
            case 4:
                return "Serif";
            case 3:
                return "Monospaced";
            case 2:
                return "DialogInput";
            case 1:
                return "Dialog";
            default:
                return null;
        }
    }

    /**
     * Loads a custom font from "resources/fonts".
     */
    private static void loadCustomFont() {
        // Resolved against the working directory; if the folder is missing or holds no .ttf file,
        // CUSTOM_FONT is reset to null.
        File customFontFolder = new File("resources" + SEP + "fonts");
        Font customFont = null;

        if (customFontFolder.exists()) {
            String[] fonts = customFontFolder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The suffix test is case-sensitive, so a name ending in .TTF is not picked
                    // up.
                    return name.endsWith(".ttf");
                }
            });
            if (fonts != null && fonts.length > 0) {
                // Only one font is used: the first name File.list returns, and File.list
                // guarantees no order, so with several .ttf files the choice may vary.
                String firstFontPath = fonts[0];
                File fontFile = new File(customFontFolder.getAbsolutePath() + SEP + firstFontPath);
                if (fontFile.exists()) {
                    try {
                        customFont = Font.createFont(Font.TRUETYPE_FONT, fontFile);
                        // Font.createFont yields a 1-point font, so it is resized to FONT_SIZE
                        // here.
                        customFont = customFont.deriveFont(FONT_SIZE);
                    } catch (Exception e) {
                        // Any load failure is only logged, and CUSTOM_FONT ends up null.
                        Log.error("Couldn't load the font: " + fontFile.getName());
                        e.printStackTrace();
                    }
                }
            }
        }
        CUSTOM_FONT = customFont;
    }

    /**
     * Loads local statistical packages from <code>stats</code> folder.
     *
     * @param scriptDir the directory of statistical packages
     * @return the subdirectories found, or null if there are none
     */
    private static File[] loadStats(File scriptDir) {
        // Header and loop scripts for each subfolder are looked up under the groovy path, relative
        // to the working directory.
        String root = "." + SEP + "resources" + SEP + "stats" + SEP,
                groovy = "." + SEP + "resources" + SEP + "groovy" + SEP,
                statFolderName = "stats";
        ArrayList<File> subDirs = new ArrayList<>();
        // Each entry is either a subfolder, whose outer scripts are registered and which is
        // returned for the caller to load later, or a file, which is compiled only if it ends in
        // .groovy.
        for (File f : scriptDir.listFiles()) {
            if (f.isDirectory()) {
                subDirs.add(f);
                String dirPath = f.getAbsolutePath();
                // Example: for /home/u/resources/stats/a/b, indexOf finds the first 'stats' in the
                // absolute path and the +1 skips the separator after it, so subPath is a/b, prefix
                // is a_b, and a_b_header.groovy and a_b_loop.groovy are looked for.
                int startFrom = dirPath.indexOf(statFolderName) + statFolderName.length() + 1;
                String subPath = dirPath.substring(startFrom);
                String prefix = subPath.replaceAll("[/\\\\]", "_");
                File newHeader = new File(groovy + prefix + "_header" + GROOVY_EXTENSION);
                File newLoop = new File(groovy + prefix + "_loop" + GROOVY_EXTENSION);
                // A missing header or loop is registered as null rather than as a file that does
                // not exist.
                if (!newHeader.exists()) {
                    newHeader = null;
                }
                if (!newLoop.exists()) {
                    newLoop = null;
                }
                // Registered while the parent folder is loaded, so it is in place before this
                // subfolder's own files are compiled in a later loadStats call.
                GUISettingsManager.model.addOuterScripts(prefix, newHeader, newLoop);
            } else {
                try {
                    // Every non-folder entry is logged, even one then skipped for lacking the
                    // .groovy extension.
                    Log.info("Compiling " + f);
                    String name = f.getName();
                    if (name.endsWith(GROOVY_EXTENSION)) {
                        name = name.substring(0, name.length() - GROOVY_EXTENSION.length());
                         // setName is the file path minus the name and the separator before it:
                         // for stats\a\x.groovy it is stats\a, which the next line turns into
                         // stats/a; the pattern also turns '|' into '/'.
                         String setName = f.getPath().substring(0, f.getPath().length() - f.getName().length() - 1);
                        setName = setName.replaceAll("[\\\\|\\/]", "/");
                        // Header and loop are fetched by setName and may be null; both go to the
                        // shim with the script file.
                        File header = GUISettingsManager.model.getHeader(setName);
                        File loop = GUISettingsManager.model.getLoop(setName);
                        GroovyComparisonShim comp = new GroovyComparisonShim(name, f, header, loop);
                        GUISettingsManager.model.addStatistic(setName, comp);
                    }
                } catch (IOException e) {
                    // A file that fails to compile is printed and shown in a warning, and the rest
                    // of the folder is still processed.
                    e.printStackTrace();
                    GUIUtils.showWarning(e.toString());
                }
            }
        }
        // Null tells the walk in startObteroBox that this branch has no more levels.
        if (subDirs.isEmpty()) {
            return null;
        }
        File[] out = new File[subDirs.size()];
        return subDirs.toArray(out);
    }

    /**
     * Sets L&F and font for Swing program.
     */
    private static void configureLookAndFeel() {
        try {
            Log.info("Setting look and feel");
            // The system look and feel is set first and GTK is then tried over it; where GTK is
            // unavailable its failure is ignored and the system choice stays.
            String lafString = UIManager.getSystemLookAndFeelClassName();
            UIManager.setLookAndFeel(lafString);
        } catch (Exception e) {
            Log.error("Failed to set system look and feel (Linux w/o a DE?)");
        }
        try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
        } catch (Exception e) {
        }
        // The custom font replaces only FONT_3D; FONT stays the default UI font.
        if (CUSTOM_FONT != null) {
            FONT_3D = CUSTOM_FONT;
        }
        // The size is read as an int and widened to float, because deriveFont(float) sets a size
        // whereas deriveFont(int) would set a style.
        float fontSize = GUISettingsManager.getInt("fonts.all.size");
        FONT = FONT.deriveFont(fontSize);
        UIManager.getLookAndFeelDefaults().put("defaultFont", FONT);

        // Every default whose value is a Font is replaced by FONT in the manager, its defaults and
        // the current look and feel's defaults, so Swing components share one font.
        Enumeration keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if (value != null && value instanceof Font) {
                UIManager.put(key, FONT);
                UIManager.getDefaults().put(key, FONT);
                UIManager.getLookAndFeel().getDefaults().put(key, FONT);
            }
            if (value instanceof FontUIResource) {
                UIManager.put(key, FONT);
            }
        }
    }
    
    /**
     * The shutdown hook run after closing the program; currently it only
     * logs a message.
     */
    protected static final class ShutDown implements Runnable {

        @Override
        public void run() {
            Log.info("Freeing resources.");
        }
    }
}
