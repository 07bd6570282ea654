/*
 * Gathers static helpers for the Swing interface: tokenising and punctuation splitting driven by
 * caller-supplied character sets, number formatting, file reading, blocking message dialogs,
 * floating popups, tab-separated export of table data, and file or folder choosers. All the
 * punctuation helpers build the same character class from a quoted punctuation set plus raw
 * word-split characters, so they agree on what counts as punctuation. Dialogs and popups use the
 * shared static frame as their owner when none is passed, and showCustomPopup also registers a
 * listener on it, so that field must be assigned before those helpers run. Table export goes
 * through writeLine, which joins cells with a tab and ends each row with the application's newline
 * constant.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import com.esotericsoftware.minlog.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.kwic.FacadeTableModel;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicTable;
import uk.ac.obtero.cass.lancsbox.gui.popups.FilterPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.LicenseWarning;
import uk.ac.obtero.cass.lancsbox.gui.popups.TextPopup;

public class GUIUtils {

        /**
         * File chooser filter that hides macOS .DS_Store entries. The check lower-cases the
         * absolute path, so any capitalisation of that name is rejected, and every other file or
         * folder is accepted.
         */
        public static final FileFilter FILE_FILTER = new FileFilter() {
                @Override
                public boolean accept(File f) {
                        boolean accept = !f.getAbsolutePath().toLowerCase().endsWith(".ds_store");
                        return accept;
                }

                @Override
                public String getDescription() {
                        return "Hides certain mac os system files.";
                }
        };

        /**
         * A press counts as a right click if it is mouse button 3. It also counts when the os.name
         * property contains "Mac OS X" and the press is a primary-button press with Control held,
         * which is the usual one-button Mac gesture.
         */
        public static boolean isRightClick(MouseEvent e) {
                return e.getButton() == MouseEvent.BUTTON3
                                || (System.getProperty("os.name").contains("Mac OS X") && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0
                                                && (e.getModifiers() & InputEvent.CTRL_MASK) != 0);
        }

        /**
         * Formats a number for display, adding decimal places as the value gets smaller so that
         * small values keep their significant digits. Zero and values above 0.01 use the shared
         * short format from GCPanel. Anything below the floor, including every negative number,
         * becomes "<" followed by the floor as Java prints a double, that is "<1.0E-8".
         */
        public static String formatDouble(double num) {
                if (num == 0 || num > 0.01) {
                        return GCPanel.REAL_FORMAT_SHORT.format(num);
                } else {
                        double min = 0.00000001;
                        if (num < min) {
                                // too small to be seen
                                return "<" + min;
                        }
                        // Starts with two decimals and adds one zero for each power of ten the
                        // value lies below 0.01. Once the value is at or above the current
                        // threshold, setting threshold to min ends the loop. Example 0.0005: being
                        // below 0.01 gives "####0.000", being below 0.001 gives "####0.0000", and
                        // it is not below 0.0001, so the loop stops and the result is "0.0005".
                        // Exactly 0.01 adds nothing and prints "0.01".
                        double threshold = 0.01;
                        String format = "####0.00"; // anything between threshold and 10 and above
                        do {
                                if (num < threshold) {
                                        format += "0";
                                        threshold = threshold / 10;
                                } else {
                                        threshold = min;
                                }
                        } while (threshold > min);

                        DecimalFormat formatter = new DecimalFormat(format);
                        String formatted = formatter.format(num);
                        return formatted;
                }
        }

        /**
         * Cell separator for exported tables. Despite the name it is a tab, so exported files are
         * tab-separated text.
         */
        private final static String CSV = "\t";

        // TSV should make this unnecessary???
        private final static String CSV_QUOTE = "";

        /**
         * Extension forced onto exported table files and also named in export error messages.
         */
        public final static String CSV_EXTENSION = "txt";

        /**
         * Strips leading and trailing runs of punctuation and leaves any punctuation inside the
         * string. The class joins the quoted punctuation set, a literal pipe character and
         * wordSplitChars unquoted, so wordSplitChars is read as regex class syntax and the caller
         * must escape it where needed. Example with punctuation ".," and split chars " ": "..hi,
         * there," becomes "hi, there".
         */
        public static String removePunctuation(String dirty, String punctuationChars, String wordSplitChars) {
                String regex = "[" + Pattern.quote(punctuationChars) + "|" + wordSplitChars + "]";

                String front = "^" + regex + "+";
                String rear = regex + "+$";

                String output = dirty.replaceAll(front, "");
                output = output.replaceAll(rear, "");

                return output;
        }

        /**
         * Splits on word-split characters, then trims punctuation from each piece in place and
         * returns the same array. A piece made only of punctuation comes back as an empty string.
         */
        public static String[] removePunctuationAndSplit(String dirty, String punctuationChars, String wordSplitChars) {
                String[] vals = split(dirty, punctuationChars, wordSplitChars);
                for (int i = 0; i < vals.length; i++) {
                        vals[i] = removePunctuation(vals[i], punctuationChars, wordSplitChars);
                }
                return vals;
        }

        /**
         * Splits on any single character from wordSplitChars. Two adjacent separators therefore
         * produce an empty token between them, and String.split drops trailing empty tokens.
         */
        public static String[] split(String dirty, String punctuationChars, String wordSplitChars) {
                String[] vals = dirty.split("[" + wordSplitChars + "]");
                return vals;
        }

        /**
         * Removes each line feed together with any carriage returns just before it, then splits on
         * single spaces. Lines are joined with no space between them, so "a\nb" becomes the single
         * token "ab".
         */
        public static String[] defaultSplit(String dirty) {
                // wordSplitChars are used outside this function so trimming newlines here
                return dirty.replaceAll("[\r]*\n", "").split(" ");
        }

        /**
         * This could be easier if the class committed to removing all punctuation and
         * storing it in an array, but right now it seems more robust to have it
         * optional. For this there is some logic to work out what part of the string it
         * will be described by in the array. The logic is:
         * 
         * If there are 2 or more word betwen punctuation then that will be the main
         * word and extended to the max of those 2 words plus anything immediatley
         * before or immediately after. OTHERWISE it is assumed that the whole string is
         * just something that needs punctuation removed. This commonly occurs when "/-,"
         * joins string like e-mail. This gives 3 categories:
         * 
         * mainWord, Prepunctuation, PostPunctuation e.g. ".-what," =
         * ["what", ".-", ","]
         * 
         * E-mail = ["E-mail", "", ""]
         */
        public static String[] splitPunctuation(String word, String punctuationChars, String wordSplitChars) {
                String blank = "";
                String[] output = new String[3];

                // Uses the same character class as removePunctuation and splits on runs of it.
                // "E-mail" gives ["E", "mail"], while ".-what," gives ["", "what"], because
                // leading separators leave an empty first piece and String.split drops the
                // trailing ones.
                String special = "[" + Pattern.quote(punctuationChars) + "|" + wordSplitChars + "]";
                String specialRepeated = special + "+";

                String[] bits = word.split(specialRepeated);
                String mainWord = "";
                // Counts the pieces that contain something other than whitespace. This count
                // decides whether the token is treated as words joined by punctuation or as one
                // word wrapped in punctuation.
                int count = 0;
                for (String each : bits) {
                        if (each.trim().length() > 0) {
                                count++;
                        }
                }
                if (count >= 2) {
                        String first = null;
                        String second = null;

                        // first keeps the first non-blank piece, and second is overwritten until
                        // it holds the last one. mainWord therefore spans from the start of the
                        // first word to the end of the last, keeping any inner punctuation. For
                        // "E-mail": start is 0 and end is lastIndexOf("mail"), which is 2, plus 4,
                        // giving 6, so the result is "E-mail" with empty pre and post parts.
                        for (String each : bits) {
                                if (each.trim().length() > 0) {
                                        if (first == null) {
                                                first = each;
                                        } else {
                                                second = each;
                                        }
                                }
                        }

                        int start = word.indexOf(first);
                        int end = word.lastIndexOf(second) + second.length();
                        mainWord = word.substring(start, end);
                } else {
                        // With fewer than two words, every special character is deleted wherever
                        // it sits, so ".-what," yields "what". The result is not always a
                        // substring of the original token, which the check below handles.
                        mainWord = word.replaceAll(special, blank);
                }

                output[0] = mainWord;
                // Position of the main word inside the original token, used afterwards to cut off
                // the leading and trailing punctuation.
                int index = word.indexOf(mainWord);

                // Recovery path, where mangled holds the token's UTF-8 byte values for the log.
                // String.replace removes every occurrence of mainWord's final character, and the
                // first occurrence of what remains is then searched for. If that search also
                // fails, the whole token is returned as the main word with empty punctuation
                // parts.
                if (index < 0) {
                        String mangled = toUnicodeDebug(word);
                        String broken = mainWord.substring(mainWord.length() - 1);
                        String replacementMain = mainWord.replace(broken, "");
                        // get the first occurrence
                        index = word.indexOf(replacementMain);
                        if (index < 0) {
                                Log.error("An issue with unexpected punctuation was encountered (" + word + ") ("
                                                + mangled.toString() + ") Punctuation will be ignored for this token.");
                                output[0] = word;
                                output[1] = "";
                                output[2] = "";
                                return output;
                        } else {
                                Log.info("A character was found in (" + word + ")(" + mangled
                                                + ") which isn't accounted for by the punctuation definition. Attempting to recover by removing the last character. If there is more than one issue then further errors will occur.");
                        }
                }

                // Everything before the main word is the leading punctuation; ".-what," yields
                // ".-".
                String pre = word.substring(0, index);
                output[1] = pre;

                // Everything after the main word is the trailing punctuation. For ".-what," index
                // 2 plus length 4 gives 6, leaving ",".
                String post = word.substring(index + mainWord.length());
                output[2] = post;

                return output;
        }

        /**
         * True if a run of punctuation or word-split characters appears anywhere in the word,
         * because find is used rather than a whole-string match. The class is the same as in the
         * other helpers, including the literal pipe.
         */
        public static boolean isPunctuated(String word, String punctuationChars, String wordSplitChars) {
                String special = "[" + Pattern.quote(punctuationChars) + "|" + wordSplitChars + "]+";
                String any = "[\\w]+";
                Pattern p = Pattern.compile(special);
                Matcher m = p.matcher(word);
                boolean hasPunc = m.find();
                return hasPunc;
        }

        /**
         * True only when the whole word consists of punctuation or word-split characters. An empty
         * word gives false because the class must match at least once.
         */
        public static boolean isPunctuation(String word, String punctuationChars, String wordSplitChars) {
                String special = "[" + Pattern.quote(punctuationChars) + "|" + wordSplitChars + "]+";
                boolean isPunc = word.matches(special);
                return isPunc;
        }

        /**
         * Loose test on the whole string: an optional sign, then one or more digits, dots or
         * commas, then any mix of digits, signs and E or e. "1,234.5", "-3" and "2.5E-3" pass,
         * while "abc" and "e5" fail.
         */
        public static boolean isNumeric(String value) {
                String regex = "[+\\-]{0,1}[0-9\\.,]+[E\\-+0-9e]*";
                boolean isNumber = value.matches(regex);
                return isNumber;
        }

        /**
         * Lists each UTF-8 byte of the word as a signed decimal followed by a space, for use in
         * log messages. Bytes of non-ASCII characters print as negative numbers because Java bytes
         * are signed; "é" gives "-61 -87 ". Every Java platform must support UTF-8, so the catch
         * is not expected to run.
         */
        public static String toUnicodeDebug(String word) {
                StringBuilder mangled = new StringBuilder();
                try {
                        byte[] bytes = word.getBytes("UTF-8");
                        for (byte b : bytes) {
                                mangled.append(b).append(" ");
                        }
                } catch (UnsupportedEncodingException e) {
                        Log.error("Couldn't convert a character to UTF-8", e);
                }
                return mangled.toString();
        }

        /**
         * Reads the whole file as UTF-8 text.
         */
        public static String readFile(File filename) throws IOException {
                return readFile(filename, StandardCharsets.UTF_8);
        }

        /**
         * Loads the entire file into memory before decoding it. Charset.decode puts replacement
         * characters in place of malformed or unmappable bytes instead of throwing, so only I/O
         * failures raise an IOException.
         */
        public static String readFile(File path, Charset encoding) throws IOException {
                byte[] encoded = Files.readAllBytes(Paths.get(path.toString()));
                return encoding.decode(ByteBuffer.wrap(encoded)).toString();
        }

        // Reusable Popup Functions

        public static final int minWidth = 400;
        /**
         * Minimum popup size applied in showCustomPopup, paired with minWidth above. keepOnScreen
         * keeps a box of this size inside the screen.
         */
        public static final int minHeight = 175;

        /**
         * Main application window. It owns the dialogs when no owner is passed, and PopupHider
         * tracks its activation. showCustomPopup calls addWindowListener on it, so it must be set
         * before any popup is shown.
         */
        public static Frame frame = null;
        public static JTabbedPane tabPane = null;
        public static StatusBar status = null;

        /**
         * Fixed progress-dialog texts grouped by task. Words_work and Ngrams_work share the same
         * text.
         */
        public static class ProgressDialogMessages {
                public static final String Corpora_download = "Downloading...";
                public static final String Corpora_work = "Loading corpus...";

                public static final String Kwic_work = "Searching corpus...";

                public static final String Whelk_work = "Finding distribution...";

                public static final String GrapColl_work = "Finding collocates...";

                public static final String Words_work = "Finding frequencies...";
                public static final String Words_keywords_work = "Calculating keywords...";

                public static final String Ngrams_work = "Finding frequencies...";
                public static final String Ngrams_keywords_work = "Calculating key ngrams...";

                public static final String Text_work = "Displaying text...";

                public static final String Corpus_WebCreate_Download = "Downloading data to create corpus...";
                public static final String Corpus_WebCreate_Loading = "Creating corpus files...";
        }

        public static void showNoCorpusWarning() {
                showWarning("No corpus has been loaded.");
        }

        /**
         * Uses the shared frame as the dialog owner.
         */
        public static boolean showWarning(String msg) {
                return showWarning(msg, frame);
        }

        /**
         * Passing -1 as the option type, which is JOptionPane.DEFAULT_OPTION, shows a single OK
         * button, so this variant always returns false.
         */
        public static boolean showWarning(String msg, Frame frame) {
                return showWarning(msg, null, frame, -1);
        }

        /**
         * Shows a blocking warning dialog; a null title becomes "Warning". Returns true only when
         * buttonOption is YES_NO_OPTION or YES_NO_CANCEL_OPTION and the first button was pressed.
         * OK-only dialogs, No, Cancel and closing the window all give false.
         */
        public static boolean showWarning(String msg, String title, Frame frame, int buttonOption) {
                JOptionPane jp = new JOptionPane(msg, JOptionPane.WARNING_MESSAGE, buttonOption, null);

                JDialog dialog = jp.createDialog(frame, title != null ? title : "Warning");
                dialog.setIconImage(GUISettingsManager.getImage("icons.frame"));
                dialog.setResizable(true);
                dialog.pack();

                // The option pane's buttons sit in its last JPanel child with the affirmative
                // button first, so a listener on that panel's first component records a Yes click.
                // This depends on the look and feel laying out the pane that way. An AtomicBoolean
                // is used because a lambda can only capture effectively final locals.
                AtomicBoolean dlgChoice = new AtomicBoolean(false);
                if (buttonOption == JOptionPane.YES_NO_OPTION || buttonOption == JOptionPane.YES_NO_CANCEL_OPTION) {
                        for (int i = jp.getComponents().length - 1; i >= 0; i--) {
                                if (jp.getComponent(i) instanceof JPanel) {
                                        ((JButton) ((JPanel) jp.getComponent(i)).getComponent(0))
                                                        .addActionListener(e -> dlgChoice.set(true));
                                        break;
                                }
                        }
                }
                // JOptionPane.createDialog returns a modal dialog, so this call blocks until the
                // user closes it. The choice is therefore settled by the time it is read.
                dialog.setVisible(true);

                return ((buttonOption == JOptionPane.YES_NO_OPTION || buttonOption == JOptionPane.YES_NO_CANCEL_OPTION)
                                && dlgChoice.get()) ? true : false;
        }

        /**
         * Blocking error dialog with a single OK button; a null title becomes "Error".
         */
        public static void showError(String msg, String title, Frame frame) {
                JOptionPane jp = new JOptionPane(msg, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                JDialog dialog = jp.createDialog(frame, title != null ? title : "Error");
                dialog.setIconImage(GUISettingsManager.getImage("icons.frame"));
                dialog.setResizable(true);
                dialog.pack();
                dialog.setVisible(true);
        }

        /**
         * Blocking information dialog owned by the shared frame. msg may be any object JOptionPane
         * can display, such as a string or a component.
         */
        public static void showInformation(Object msg) {
                JOptionPane jp = new JOptionPane(msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);

                JDialog dialog = jp.createDialog(frame, "Information");
                dialog.setResizable(true);
                dialog.pack();
                dialog.setVisible(true);
        }

        /**
         * Blocking Yes/No question that returns true only if Yes, the first button, was clicked.
         * No and closing the window both give false. It finds the button with the same panel
         * lookup as showWarning.
         */
        public static boolean showBooleanConfirm(String msg, String title, Frame frame) {
                JOptionPane jp = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null);

                JDialog dialog = jp.createDialog(frame, title != null ? title : "Confirmation");
                dialog.setIconImage(GUISettingsManager.getImage("icons.frame"));
                dialog.setResizable(true);
                dialog.pack();

                AtomicBoolean dlgChoice = new AtomicBoolean(false);
                for (int i = jp.getComponents().length - 1; i >= 0; i--) {
                        if (jp.getComponent(i) instanceof JPanel) {
                                ((JButton) ((JPanel) jp.getComponent(i)).getComponent(0))
                                                .addActionListener(e -> dlgChoice.set(true));
                                break;
                        }
                }
                dialog.setVisible(true);
                return dlgChoice.get();
        }

        public static boolean showBooleanConfirm(String msg) {
                return showBooleanConfirm(msg, null, frame);
        }

        /**
         * Opens the popup at the mouse pointer, with no owner, no modality and no close listener.
         */
        public static JDialog showCustomPopup(String title, JPanel content) {
                Point mouse = getMouseLocation();
                return showCustomPopup(title, content, mouse, null, false, false, null);
        }

        public static JDialog showCustomPopup(String title, JPanel content, Point location) {
                return showCustomPopup(title, content, location, null, false, false, null);
        }
        
        /**
         * Builds and shows a dialog around content and returns it. When the content is a TextPopup
         * for a corpus with restricted access, it shows nothing and returns null, so callers must
         * allow for null. An application-modal dialog blocks in setVisible until it is closed;
         * otherwise the call returns at once with the dialog still open.
         */
        public static JDialog showCustomPopup(String title, JPanel content, Point location, Window parent,
                        boolean makeTrueModal, boolean setMinAsDefaultDimension, WindowListener listener) {
                if (content instanceof TextPopup) {
                        TextPopup popup = (TextPopup) content;
                        if (popup.getCorpus() != null && popup.getCorpus().isRestrictedAccess()) {
                                return null;
                        }
                }

                JDialog popup = makeTrueModal ? (new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL))
                                : (new JDialog(parent, title));
                popup.setAlwaysOnTop(true); // might need a different setting

                if (listener != null) {
                        popup.addWindowListener(listener);
                }

                // FilterPopup and LicenseWarning are free to be smaller than the shared minimum
                // size; every other content gets it.
                if (!(content instanceof FilterPopup) && !(content instanceof LicenseWarning)) {
                        popup.setMinimumSize(new Dimension(minWidth, minHeight));
                }

                popup.setIconImage(GUISettingsManager.getImage("icons.frame"));

                // pack sizes the dialog to its content before it is positioned, and alwaysOnTop is
                // set again after packing.
                popup.add(content);
                popup.pack();
                popup.setAlwaysOnTop(true);

                // A given location is clamped by keepOnScreen. With no location, the dialog is
                // centred on parent, or on the screen when parent is null.
                if (location != null) {
                        location = keepOnScreen(location);
                        popup.setLocation(location);
                } else {
                        popup.setLocationRelativeTo(parent);
                }

                // After packing, the packed size can be made the minimum, so the user cannot
                // shrink the popup below its natural size.
                if (setMinAsDefaultDimension) {
                        popup.setMinimumSize(new Dimension(popup.getWidth(), popup.getHeight()));
                }

                popup.setVisible(true);
                popup.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                content.setVisible(true);

                // Each call adds a new PopupHider to the shared frame, which therefore must not be
                // null here.
                frame.addWindowListener(new PopupHider(popup)); // keeps the popup on top only while the main frame is
                                                                // active
                return popup;
        }

        /**
         * Window listener for the main frame that ties a popup's always-on-top flag to the frame's
         * activation. The flag is turned on when the frame becomes active and off when it loses
         * activation, so the popup does not cover other applications; all other window events are
         * ignored.
         */
        public static class PopupHider implements WindowListener {
                JDialog popup = null;

                public PopupHider(JDialog popup) {
                        this.popup = popup;
                }

                @Override
                public void windowOpened(WindowEvent e) {
                }

                @Override
                public void windowClosing(WindowEvent e) {
                }

                @Override
                public void windowClosed(WindowEvent e) {
                }

                @Override
                public void windowIconified(WindowEvent e) {
                }

                @Override
                public void windowDeiconified(WindowEvent e) {
                }

                @Override
                public void windowActivated(WindowEvent e) {
                        popup.setAlwaysOnTop(true);
                };

                @Override
                public void windowDeactivated(WindowEvent e) {
                        popup.setAlwaysOnTop(false);
                }
        }

        /**
         * Clamps a top-left corner so that a box of minWidth by minHeight fits within the screen
         * size reported by the default toolkit; the popup's actual size is not considered. The
         * negative checks run last, so they win on a screen smaller than the box. Example on 1920
         * by 1080: (1800, -20) becomes (1520, 0), because 1800 plus 400 exceeds 1920 and -20 is
         * below zero.
         */
        public static Point keepOnScreen(Point loc) {
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

                int xShift = (int) loc.getX();
                if (loc.getX() + minWidth > screen.getWidth()) {
                        xShift = (int) (screen.getWidth() - minWidth);
                }
                if (loc.getX() < 0) {
                        xShift = 0;
                }

                int yShift = (int) loc.getY();
                if (loc.getY() + minHeight > screen.getHeight()) {
                        yShift = (int) (screen.getHeight() - minHeight);
                }
                if (loc.getY() < 0) {
                        yShift = 0;
                }

                return new Point(xShift, yShift);
        }

        /**
         * Returns the screen point just below the component's lower-left corner, for placing a
         * popup under a control. getLocationOnScreen throws if the component is not showing.
         */
        public static Point getLocationRelativeTo(Component c) {
                Point loc = c.getLocationOnScreen();
                int x = (int) loc.getX();
                int y = (int) (loc.getY() + c.getHeight());
                loc = new Point(x, y);
                return loc;
        }

        /**
         * Current pointer position in screen coordinates.
         */
        public static Point getMouseLocation() {
                return MouseInfo.getPointerInfo().getLocation();
        }

        // table

        public static void exportTableAsCSV(JTable table, Component parent, ArrayList<String> settings) {
                // Asks for a target file with a save dialog that opens in the working directory
                // and is filtered to .txt files. Cancelling or closing the dialog exports nothing.
                String path = System.getProperty("user.dir");
                JFileChooser chooser = new JFileChooser();
                chooser.setCurrentDirectory(new File(path));
                chooser.setFileFilter(new FileNameExtensionFilter("Text files", "txt", "txt"));
                int returnVal = chooser.showSaveDialog(parent);
                if (returnVal != JFileChooser.APPROVE_OPTION) {
                        return;
                }
                File file = chooser.getSelectedFile();

                exportTableAsCSV(file, table, settings);
        }

        /**
         * Writes the table as tab-separated UTF-8 text: an optional first line of settings, each
         * followed by "| ", then a header row and one line per displayed row. Failures are
         * reported in a warning dialog rather than thrown.
         */
        public static void exportTableAsCSV(File file, JTable table, ArrayList<String> settings) {
                // Normalises the path, then adds the txt extension when it is missing.
                file = FileIO.multiOSpath(file);
                file = FileIO.ensureExtension(file, CSV_EXTENSION);

                FacadeTableModel facade = null;
                DefaultTableModel tableModel;

                // A KwicTable supplies its own model and facade. When a facade exists, its column
                // count and values are exported instead of the base model's.
                if (table instanceof KwicTable) {
                        tableModel = ((KwicTable) table).getTableModel();
                        facade = ((KwicTable) table).getFacade();
                } else {
                        tableModel = (DefaultTableModel) table.getModel();
                }

                try {
                        BufferedWriter bwriter = new BufferedWriter(
                                        new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

                        if (settings != null) {
                                for (String setting : settings) {
                                        bwriter.write(setting + "| ");
                                }
                                bwriter.newLine();
                        }

                        int columns = tableModel.getColumnCount();
                        if (facade != null) {
                                columns = facade.getColumnCount();
                        }

                        String[] columnLabels = new String[columns];
                        // Headers come from the table header's column model, taken by column
                        // position.
                        TableColumnModel columnModel = table.getTableHeader().getColumnModel();
                        for (int i = 0; i < columns; i++) {
                                columnLabels[i] = columnModel.getColumn(i).getHeaderValue().toString();
                        }
                        writeLine(bwriter, columnLabels);

                        // Walks the rows as displayed and maps each one to its model row, so the
                        // sort order is kept and rows hidden by a filter are left out. Cell values
                        // are turned into text with toString.
                        for (int row = 0; row < table.getRowCount(); row++) {
                                int modelIndex = table.convertRowIndexToModel(row);
                                String[] stringRow = new String[columns];
                                for (int i = 0; i < columns; i++) {
                                        if (facade == null) {
                                                stringRow[i] = tableModel.getValueAt(modelIndex, i).toString();
                                        } else {
                                                stringRow[i] = facade.getValueAt(modelIndex, i).toString();
                                        }
                                }
                                writeLine(bwriter, stringRow);
                        }

                        bwriter.close();
                } catch (IOException ioe) {
                        showWarning("Error exporting to " + CSV_EXTENSION + ": " + ioe.getMessage());
                }

        }

        /**
         * Writes a bare table model in the same layout as the JTable overload. Rows are taken in
         * model order, and null cells become empty strings.
         */
        public static void exportTableAsCSV(File file, DefaultTableModel table, ArrayList<String> settings) {
                FileIO.multiOSpath(file);
                file = FileIO.ensureExtension(file, CSV_EXTENSION);
                try {
                        BufferedWriter bwriter = new BufferedWriter(
                                        new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

                        if (settings != null) {
                                for (String setting : settings) {
                                        bwriter.write(setting + "| ");
                                }
                                bwriter.newLine();
                        }

                        int columns = table.getColumnCount();

                        String[] columnLabels = new String[columns];

                        for (int i = 0; i < columns; i++) {
                                columnLabels[i] = table.getColumnName(i);
                        }
                        writeLine(bwriter, columnLabels);

                        for (int row = 0; row < table.getRowCount(); row++) {
                                // !! this may not be safe if the table can be sorted !!
                                String[] stringRow = new String[columns];
                                for (int col = 0; col < columns; col++) {
                                        Object value = table.getValueAt(row, col);
                                        stringRow[col] = value == null ? "" : value.toString();
                                }
                                writeLine(bwriter, stringRow);
                        }
                        bwriter.close();
                } catch (IOException ioe) {
                        showWarning("Error exporting to " + CSV_EXTENSION + ": " + ioe.getMessage());
                }
        }

        /**
         * Joins the cells with tabs, wraps each in CSV_QUOTE and ends the line with
         * ObteroBox.NEWLINE. The array must hold at least one cell because line[0] is read
         * unconditionally. Cell text is written without any escaping.
         */
        private static void writeLine(BufferedWriter out, String[] line) throws IOException {
                String wholeLine = CSV_QUOTE + line[0] + CSV_QUOTE;
                for (int i = 1; i < line.length; i++) {
                        wholeLine += (CSV + CSV_QUOTE + line[i] + CSV_QUOTE);
                }
                wholeLine += ObteroBox.NEWLINE;
                out.write(wholeLine);
        }

        /**
         * Shows a save dialog to allow the user to save the given string to a file.
         */
        public static File showSaveStringToDisk(String toSave, String extension, FileNameExtensionFilter filter)
                        throws IOException {
                // Opens in the working directory and returns null if the user cancels. The
                // extension check is case-sensitive, so "notes.TXT" with extension "txt" becomes
                // "notes.TXT.txt". FileWriter uses the platform default charset and replaces any
                // existing file.
                JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                if (filter != null) {
                        chooser.setFileFilter(filter);
                }
                int returnVal = chooser.showSaveDialog(frame);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = chooser.getSelectedFile();
                        String filename = file.getPath();
                        if (!filename.endsWith("." + extension)) {
                                filename += ("." + extension);
                        }
                        FileWriter fw = new FileWriter(filename);
                        fw.write(toSave);
                        fw.close();
                        return new File(filename);
                } else {
                        return null;
                }
        }

        /**
         * Starts the chooser from the working directory.
         */
        public static File showFolderSelect(boolean foldersOnly, boolean isSave) {
                return showFolderSelect(System.getProperty("user.dir"), foldersOnly, isSave);
        }

        /**
         * Shows an open or save chooser, optionally limited to directories, and returns the chosen
         * file, or null when the user cancels.
         */
        public static File showFolderSelect(String rootDir, boolean foldersOnly, boolean isSave) {

                JFileChooser chooser = new JFileChooser();
                if (foldersOnly)
                        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                // With a Basic-derived look and feel, the file-name box is reset to the selected
                // file's bare name whenever the selection or the directory changes, so it does not
                // show a full path.
                if (chooser.getUI() instanceof BasicFileChooserUI) {
                        PropertyChangeListener hidePath = new PropertyChangeListener() {
                                public void propertyChange(PropertyChangeEvent evt) {
                                        JFileChooser popup = ((JFileChooser) evt.getSource());
                                        File selected = popup.getSelectedFile();
                                        if (selected != null) {
                                                BasicFileChooserUI ui = (BasicFileChooserUI) popup.getUI();
                                                ui.setFileName(selected.getName());
                                        }
                                }
                        };
                        chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, hidePath);
                        chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, hidePath);

                }

                // Preselects rootDir so the dialog opens with it selected.
                chooser.setSelectedFile(new File(rootDir));
                int returnVal = -1;
                if (isSave) {
                        returnVal = chooser.showSaveDialog(frame);
                } else {
                        returnVal = chooser.showOpenDialog(frame);
                }

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File folder = chooser.getSelectedFile();
                        return folder;
                } else {
                        return null;
                }
        }

        /**
         * The constructor is protected and every helper is static. getInstance lazily creates one
         * shared instance and is synchronized, so concurrent first calls receive the same object.
         */
        protected GUIUtils() {
        }

        private static GUIUtils instance = null;

        public static synchronized GUIUtils getInstance() {
                if (instance == null) {
                        instance = new GUIUtils();
                }
                return instance;
        }

        /**
         * Depth-first search that checks each component before its children and returns the first
         * one whose name equals componentName, or null if none matches. Unnamed components are not
         * matched, but their children are still searched.
         */
        public static Component getComponentByName(Component[] components, String componentName) {
                for (Component c : components) {
                        if (c.getName() != null && c.getName().equals(componentName)) {
                                return c;
                        }
                        if (c instanceof Container) {
                                Component subComponent = getComponentByName(((Container) c).getComponents(),
                                                componentName);
                                if (subComponent != null) {
                                        return subComponent;
                                }
                        }
                }
                return null;
        }
}
