package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * A popup for the collocation statistic code.
 *
 * The threshold values found in the code can be edited either directly in the
 * code editor or in the "basic mode", which shows them in separate text boxes.
 *
 */
public class CodePopup extends JPanel {
    /* Messages for the buttons */
    protected static final String BASIC_TEXT = "Basic";
    /**
     * The toggle button names the mode it switches to: ADVANCED_TEXT while the basic view is
     * shown, BASIC_TEXT while the code editor is shown.
     */
    protected static final String ADVANCED_TEXT = "Advanced";
    /* This is the "magic tag" to store values that make it into the basic box */
    public static final String CODE_REGEX = "(s|o11|c1)([ ]*[=><\\-\\/\\+\\*]+[ ]*)([0-9\\.]+)";
    /* Store our linked statistic */
    private GroovyComparisonShim stat = null;

    /**
     * Creates new form CodePopup
     *
     * @param code   the code
     * @param stat   the stat
     * @param action an action listener
     */
    public CodePopup(String code, GroovyComparisonShim stat, ActionListener action) {
        // The components must exist before the code is set. stat must be non-null because its name
        // is read here. lock hides the mode toggle, and toggle(false) opens the code editor view.
        // That toggle also injects box values, but both boxes are still empty, so every match gets
        // "" and the code is left unchanged.
        initComponents();
        codeText.setText(code);
        save.addActionListener(action);
        this.stat = stat;
        statName.setText("[" + stat.getName() + "]:");
        this.lock();
        this.toggle(false);
    }

    /**
     * Get the regular expression used in the code to find the values that can
     * be injected.
     *
     * @return the code regex
     */
    public String getCodeRegex() {
        // Group 1 is the variable name (s, o11 or c1), group 2 the operator with any surrounding
        // spaces, and group 3 the number. For "o11 >= 5" the groups are "o11", " >= " and "5".
        return CODE_REGEX;
    }

    /**
     * Get code.
     *
     * @return the code
     */
    public String getCode() {
        // toggle keeps advanced selected exactly while the basic view is shown, so a selected
        // button means the boxes hold the current values.
        if (advanced.isSelected()) {
            // If in basic mode, need to inject values from the basic box into
            // the code *before* extracting the code later. The code in the
            // code text box may be old/contain old values.
            injectValuesIntoCode();
        }
        return codeText.getText();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        codeSP = new RTextScrollPane();
        codeText = new RSyntaxTextArea();
        save = new JButton();
        basic = new JPanel();
        bottomLabel = new JLabel();
        bottomBox = new JTextField();
        topLabel = new JLabel();
        topBox = new JTextField();
        statName = new JLabel();
        advanced = new JToggleButton();
        reset = new JButton();

        codeSP.setMinimumSize(new Dimension(400, 279));

        codeText.setColumns(20);
        codeText.setRows(5);
        codeText.setCodeFoldingEnabled(true);
        codeText.setSyntaxEditingStyle("text/java");
        codeSP.setViewportView(codeText);

        save.setText(GUISettingsManager.getString("buttons.popup.close"));
        save.setActionCommand("save-code");

        basic.setPreferredSize(new Dimension(400, 279));

        bottomLabel.setHorizontalAlignment(SwingConstants.LEFT);
        bottomLabel.setText("Collocation frequency:");

        topLabel.setHorizontalAlignment(SwingConstants.LEFT);
        topLabel.setText("Statistic value");

        statName.setHorizontalAlignment(SwingConstants.LEFT);

        GroupLayout basicLayout = new GroupLayout(basic);
        basic.setLayout(basicLayout);
        basicLayout.setHorizontalGroup(
            basicLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(basicLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(basicLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(basicLayout.createSequentialGroup()
                        .addComponent(topLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(statName, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(bottomLabel, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(basicLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(bottomBox, GroupLayout.DEFAULT_SIZE, 176, Short.MAX_VALUE)
                    .addComponent(topBox))
                .addContainerGap())
        );
        basicLayout.setVerticalGroup(
            basicLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(basicLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(basicLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(basicLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(topBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(topLabel))
                    .addComponent(statName, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 11, Short.MAX_VALUE)
                .addGroup(basicLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(bottomLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                    .addComponent(bottomBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        advanced.setText("Advanced");
        advanced.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                advancedActionPerformed(evt);
            }
        });

        reset.setText("Default");
        reset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                resetActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(save, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(basic, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(codeSP, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(reset, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(advanced, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(basic, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(codeSP, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(advanced)
                    .addComponent(reset))
                .addGap(4, 4, 4)
                .addComponent(save))
        );
    }

    private void advancedActionPerformed(ActionEvent evt) {
        this.toggle(advanced.isSelected());
    }

    private void resetActionPerformed(ActionEvent evt) {
        // Restores this statistic's default code and reloads the boxes from it without changing
        // which view is shown.
        String code = GUISettingsManager.getThresholdCode(this.stat);
        codeText.setText(code);
        refreshBasic();
    }

    /**
     * Toggle between the basic or advanced mode.
     *
     * @param isBasic true if we should show the basic view
     */
    public void toggle(boolean isBasic) {
        if (isBasic) {
            codeSP.setVisible(false);
            basic.setVisible(true);
            advanced.setText(ADVANCED_TEXT);
            this.refreshBasic();
        } else {
            // Injecting before the editor is shown carries edits made in the boxes into the code.
            // Going the other way, refreshBasic reloads the boxes from the code.
            this.injectValuesIntoCode();
            codeSP.setVisible(true);
            basic.setVisible(false);
            advanced.setText(BASIC_TEXT);
        }
        // Keeps the button state in step when toggle is called directly rather than from a click.
        advanced.setSelected(isBasic);

        // The visible section changes size, so the enclosing window is repacked. There is no
        // window yet when this is called from the constructor.
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.pack();
        }
        revalidate();
        repaint();
    }

    /**
     * Lock out the edit button (can't be toggled).
     */
    public void lock() {
        advanced.setVisible(false);
        revalidate();
        repaint();
    }

    /**
     * Allow the edit button to unlock and be usable.
     */
    public void unlock() {
        advanced.setVisible(true);
        revalidate();
        repaint();
    }

    /**
     * Refresh the values shown in the basic mode display from the values found
     * in the code.
     */
    public void refreshBasic() {
        // Only the first "o11" and the first "s" match fill the boxes; later duplicates are stored
        // under suffixed names. A name absent from the code disables and empties its box.
        HashMap<String, String> thresholds = getThresholdValues(codeText.getText(), getCodeRegex());
        // Variable names linked to the basic mode text boxes
        String o11Index = "o11";
        String sIndex = "s";
        if (thresholds.containsKey(o11Index)) {
            // The frequency is shown rounded, so "4.6" becomes "5". The statistic keeps its double
            // form, so "3" shows as "3.0".
            double o11 = Double.parseDouble(thresholds.get(o11Index));
            bottomBox.setEnabled(true);
            bottomBox.setText(Math.round(o11) + "");
        } else {
            bottomBox.setEnabled(false);
            bottomBox.setText("");
        }

        if (thresholds.containsKey(sIndex)) {
            double s = Double.parseDouble(thresholds.get(sIndex));
            topBox.setEnabled(true);
            topBox.setText(s + "");
        } else {
            topBox.setEnabled(false);
            topBox.setText("");
        }
    }

    /**
     * Extract the threshold values from the given code.
     *
     * @param code      the code
     * @param codeRegex the regular expression to get the variables (see
     *                  {@link #getCodeRegex() } for default implementation)
     * @return threshold values in the order they were found
     */
    public static HashMap<String, String> getThresholdValues(String code, String codeRegex) {
        // nextInt(9) gives suffix digits 0 to 8.
        Random rnd = new Random();
        int rndLimit = 9;

        Matcher regex = Pattern.compile(codeRegex).matcher(code);
        // LinkedHashMap keeps the matches in the order they appear in the code.
        HashMap<String, String> vals = new LinkedHashMap<>();
        while (regex.find()) {
            String name = regex.group(1);
            String valString = regex.group(3);

            // Ensure unique name here
            while (vals.containsKey(name)) {
                // A repeated name gets random digits appended until it is unique; a second "s" may
                // be stored as "s4". The suffixes differ between calls, so only the first
                // occurrence has a stable key.
                name += rnd.nextInt(rndLimit);
            }
            vals.put(name, valString);
        }
        return vals;
    }

    /**
     * Inject the threshold values shown in the text boxes into the code.
     */
    private void injectValuesIntoCode() {
        String code = codeText.getText();
        // The matcher runs over the original text while replacements go into the copy, so earlier
        // replacements do not shift later matches.
        Matcher regex = Pattern.compile(getCodeRegex()).matcher(code);

        // Counts every match from 1 in order of appearance, whatever its name; the base
        // getInjectionValue ignores it.
        int iteration = 1;
        while (regex.find()) {
            String name = regex.group(1);
            String line = regex.group(1) + regex.group(2);
            String value = "";

            value = getInjectionValue(name, iteration);
            iteration++;

            // An empty value, as for c1 or an empty box, leaves the match as written.
            if (!value.equals("")) {
                String replacement = line + value;

                // Append any further groups from the regex
                int groupCount = regex.groupCount();
                // CODE_REGEX has three groups, so this loop only runs when getCodeRegex is
                // overridden with more groups.
                for (int n = 4; groupCount >= n; n++) {
                    replacement += regex.group(n);
                }

                // Quoting makes the matched text literal. Every identical occurrence in the code
                // is replaced at once, so repeated identical expressions all get the same value.
                String find = Pattern.quote(regex.group()) + "(?![0-9\\.])";
                code = code.replaceAll(find, replacement);
            }
        }

        codeText.setText(code);
    }

    /**
     * The basic mode has a naive setup which links specific text boxes to a
     * variable name. Therefore, the methods to shim work with this are also
     * naive, but can be subclassed if greater control over this is necessary.
     *
     * @param variable the variable to find a replacement value for
     * @param iteration the variable's iteration
     * @return the replacement injection
     */
    public String getInjectionValue(String variable, int iteration) {
        // Only o11 and s are tied to boxes; any other name returns "" and is left untouched.
        String value = "";
        switch (variable) {
            case "o11":
                try {
                    // "4.6" in the box is injected as "5". Non-numeric text, including an empty
                    // box, is injected verbatim, so an empty box yields "" and no change.
                    value = Math.round(Double.parseDouble(bottomBox.getText())) + "";
                } catch (NumberFormatException ex) {
                    // The box contained something non-numeric
                    value = bottomBox.getText();
                }
                break;
            case "s":
                // The statistic value is inserted exactly as typed, without parsing.
                value = topBox.getText();
                break;
        }
        return value;
    }

    /**
     * Inject a single value into the given code.
     *
     * @param codeRegex the regex which, if matched, injection is supported
     * @param code      the code to inject the value into
     * @param variable  the variable to be replaced
     * @param val       the value to added
     * @return the code (without the injection if the codeRegex didn't match)
     */
    public static String injectValuesIntoThreshold(String codeRegex, String code, String variable, double val) {
        // val is written in Java's double form, so 5 becomes "5.0". Matches of other variables are
        // skipped, and the code comes back unchanged when nothing matches.
        Matcher regex = Pattern.compile(codeRegex).matcher(code);

        while (regex.find()) {
            String name = regex.group(1);
            String line = regex.group(1) + regex.group(2);
            String value = val + "";

            if (name.equals(variable)) {
                String replacement = line + value;
                code = code.replaceAll(Pattern.quote(regex.group()) + "(?![0-9\\.])", replacement);
            }
        }
        return code;
    }

    protected JToggleButton advanced;
    private JPanel basic;
    protected JTextField bottomBox;
    protected JLabel bottomLabel;
    private RTextScrollPane codeSP;
    protected RSyntaxTextArea codeText;
    protected JButton reset;
    protected JButton save;
    private JLabel statName;
    protected JTextField topBox;
    protected JLabel topLabel;

    @Override
    public void setVisible(boolean aFlag) {
        // Repack so the window fits the panel after it is shown or hidden.
        super.setVisible(aFlag);
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.pack();
        }
    }
}
