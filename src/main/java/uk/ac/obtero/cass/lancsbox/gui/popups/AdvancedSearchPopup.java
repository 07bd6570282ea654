/*
 * Builds the drop-down panel that an AdvancedSearchBox shows. It holds headword, POS and user text
 * boxes, plus a Batch row with a file button and a [Clear] button. Key presses in the three boxes
 * go to the owning search box. Mouse presses on the Batch row either open a file chooser or clear
 * the chosen file, and hovering that row turns its button and label on or off. Callers read the
 * boxes back as trimmed strings or as one SearchTerm. They read the batch file through
 * hasSearchFile and getSearchFile.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import uk.ac.obtero.cass.lancsbox.gui.AdvancedSearchBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

/**
 * A popup for the AdvancedSearchBox object to show the headword/pos/user search
 * boxes and the batch file selection.
 * 
 */
public class AdvancedSearchPopup extends JPanel implements MouseListener {
    /**
     * Taken from the settings key, with black as the fallback, and applied to both this panel and
     * the inner panel in the constructor.
     */
    private static final Color BACKGROUND = GUISettingsManager.getColor("colours.advanced_arrow", Color.BLACK);

    /**
     * Placeholder shown on the batch button whenever no file is selected; clearFile and a
     * cancelled selectFile both put it back.
     */
    private static final String SELECT_FILE = "<Select file>";

    /**
     * Null means no batch file; only selectFile sets it, and clearFile resets it.
     */
    protected File searchFile = null;

    /**
     * The owning search box: it receives key events from the three boxes, and its text is cleared
     * when a batch file is chosen.
     */
    protected AdvancedSearchBox search = null;

    public AdvancedSearchPopup(AdvancedSearchBox search) {
        // Must run first, because every component field is null until initComponents creates it,
        // and the listener calls below need them.
        initComponents();
        this.search = search;
        // The same listener is attached to the button, its label and [Clear], so hovering any of
        // them fires mouseEntered and mouseExited, and a press on any of them reaches
        // mousePressed.
        batch.addMouseListener(this);
        batchLabel.addMouseListener(this);
        clear.addMouseListener(this);

        pos.addKeyListener(search);
        headword.addKeyListener(search);
        user.addKeyListener(search);

        this.setBackground(BACKGROUND);
        inner.setBackground(BACKGROUND);
    }

    @Override
    public void setFont(Font f) {
        super.setFont(f);
        // The JPanel superclass constructor can call setFont before initComponents has created the
        // boxes, so the font is passed on only once all three exist.
        if (this.headword != null && this.pos != null && this.user != null) {
            headword.setFont(f);
            pos.setFont(f);
            user.setFont(f);
        }
    }

    /**
     * Empty boxes give empty strings, not nulls. The user box fills the second (lemma) argument
     * and the POS box the third, so the argument order differs from the order of the boxes.
     */
    public SearchTerm constructSearchTerm() {
        String textTerm = headword.getText().trim();
        String posTerm = pos.getText().trim();
        String lemmaTerm = user.getText().trim();
        SearchTerm search = new SearchTerm(textTerm, lemmaTerm, posTerm, "");
        return search;
    }

    public String getHeadword() {
        return headword.getText().trim();
    }

    public void setHeadword(String headword) {
        this.headword.setText(headword);
    }

    public String getPOS() {
        return pos.getText().trim();
    }

    public void setPOS(String pos) {
        this.pos.setText(pos);
    }

    public String getUser() {
        return user.getText().trim();
    }

    public void setUser(String user) {
        this.user.setText(user);
    }

    /**
     * Resets only the three text boxes; the batch file is kept until clearFile is called.
     */
    public void clear() {
        headword.setText("");
        pos.setText("");
        user.setText("");
    }

    /**
     * Hides or shows the headword and POS boxes with their labels; the user box is left alone and
     * is controlled only by setIsUserTagged.
     */
    public void setIsTagged(boolean isTagged) {
        headword.setVisible(isTagged);
        headwordLabel.setVisible(isTagged);
        pos.setVisible(isTagged);
        posLabel.setVisible(isTagged);
    }

    public void setIsUserTagged(boolean isUserTagged) {
        user.setVisible(isUserTagged);
        userLabel.setVisible(isUserTagged);
    }

    public boolean hasSearchFile() {
        return searchFile != null;
    }

    public File getSearchFile() {
        return searchFile;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        inner = new javax.swing.JPanel();
        user = new javax.swing.JTextField();
        pos = new javax.swing.JTextField();
        headword = new javax.swing.JTextField();
        headwordLabel = new javax.swing.JLabel();
        posLabel = new javax.swing.JLabel();
        userLabel = new javax.swing.JLabel();
        batch = new javax.swing.JButton();
        batchLabel = new javax.swing.JLabel();
        clear = new javax.swing.JButton();

        setOpaque(false);
        // Keeps the inner panel at least 270 by 89 pixels, enough for three text rows and the
        // batch row.
        inner.setMinimumSize(new Dimension(270, 89));

        headwordLabel.setText("Headword");

        posLabel.setText("POS");

        userLabel.setText("User");

        // The batch button and [Clear] start disabled and borderless, so they look like plain text
        // until mouseEntered enables the batch row.
        batch.setText(SELECT_FILE);
        batch.setBorderPainted(false);
        batch.setContentAreaFilled(false);
        batch.setEnabled(false);
        batch.setHorizontalAlignment(SwingConstants.LEFT);

        batchLabel.setText("Batch");
        batchLabel.setEnabled(false);

        clear.setText("[Clear]");
        clear.setActionCommand("clear");
        clear.setBorderPainted(false);
        clear.setContentAreaFilled(false);
        clear.setEnabled(false);
        clear.setHorizontalAlignment(SwingConstants.LEFT);

        GroupLayout innerLayout = new GroupLayout(inner);
        inner.setLayout(innerLayout);
        // The boxes and the batch row share a left column with a 4 px margin, and the labels sit
        // in a column to their right. Inside the batch row the batch button stretches from 148 px
        // while [Clear] keeps its preferred width.
        innerLayout.setHorizontalGroup(
            innerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(innerLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(innerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(innerLayout.createSequentialGroup()
                        .addGroup(innerLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(pos, GroupLayout.Alignment.LEADING)
                            .addComponent(headword, GroupLayout.Alignment.LEADING)
                            .addComponent(user))
                        .addGap(4, 4, 4))
                    .addGroup(innerLayout.createSequentialGroup()
                        .addComponent(batch, GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                        .addGap(0, 0, 0)
                        .addComponent(clear)
                            .addGap(0, 0, 0))
                )
                .addGroup(innerLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(batchLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(posLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(headwordLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(userLabel, javax.swing.GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(4, 4, 4))
        );
        // Rows stack as headword, POS, user, then batch. Text labels are fixed at 27 px high, the
        // batch label at 29 px, and the batch row is aligned on the text baseline.
        innerLayout.setVerticalGroup(
            innerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(innerLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(innerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(headword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(headwordLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(innerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pos, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(posLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                .addGroup(innerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(user, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(userLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(innerLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(batch)
                    .addComponent(batchLabel, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(clear))
                .addGap(4, 4, 4))
        );

        clear.getAccessibleContext().setAccessibleName("Clear");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(inner, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(inner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
    }

    /**
     * Adds a listener beside the search box registered in the constructor, so both receive the
     * same key events.
     */
    public void addBoxKeyListener(KeyListener listener) {
        pos.addKeyListener(listener);
        headword.addKeyListener(listener);
        user.addKeyListener(listener);
    }

    /**
     * Leaves the three text boxes as they are.
     */
    public void clearFile() {
        searchFile = null;
        batch.setText(SELECT_FILE);
    }

    /**
     * A non-null selection updates the button label and clears the search box's text; a null
     * selection restores the placeholder text.
     */
    protected void selectFile() {
        // The field is overwritten even when the chooser returns null, so cancelling drops any
        // file chosen earlier.
        searchFile = GUIUtils.showFolderSelect(false, false);
        if (searchFile != null) {
            batch.setText(searchFile.getName());
            search.clearText();
        } else {
            batch.setText(SELECT_FILE);
        }
    }

    /**
     * Component fields created by initComponents; they are null before it runs, which is why
     * setFont checks them.
     */
    private JButton batch;
    private JLabel batchLabel;
    private JButton clear;
    private JTextField headword;
    private JLabel headwordLabel;
    private JPanel inner;
    private JTextField pos;
    private JLabel posLabel;
    private JTextField user;
    private JLabel userLabel;

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Only a single press of the left button counts. A press on [Clear] clears the file, and a
        // press on the batch button or its label opens the chooser.
        if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
            if (e.getComponent() == clear) {
                clearFile();
            } else {
                selectFile();
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Reached from any of the three components that carry this listener.
        batch.setEnabled(true);
        batchLabel.setEnabled(true);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        batch.setEnabled(false);
        batchLabel.setEnabled(false);
    }
}
