package uk.ac.obtero.cass.lancsbox.gui.stats;

import com.esotericsoftware.minlog.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GroovyComparisonShimListCellRenderer;
import uk.ac.obtero.cass.lancsbox.gui.TabPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ModelUpdateListener;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * Tab for editing, saving, and loading statistical comparisons.
 */
public class StatsTabPanel extends TabPanel implements ActionListener,
        ListSelectionListener, ModelUpdateListener {

    /**
     * Extension to append to all Groovy scripts.
     */
    public static final String GROOVY_EXTENSION = "groovy";

    /**
     * String to place in the 'source' of a {@link GroovyComparisonShim} which
     * serves to indicate the GUI that it is a directory of files.
     */
    public static final String DIR_CODE = "---Directory---\n Do not edit.";

    /**
     * List of statistics to show in the GUI.
     */
    private JList statList;

    /**
     * Button for deleting the selected statistic.
     */
    private JButton deleteStatButton = new JButton(
            GUISettingsManager.getString("buttons.stats.remove"));

    /**
     * Button for creating a new statistic.
     */
    private JButton newStatButton = new JButton(
            GUISettingsManager.getString("buttons.generic.new"));

    /**
     * Button for saving changes back to the model.
     */
    private JButton saveStatButton = new JButton(
            GUISettingsManager.getString("buttons.stats.commit"));

    /**
     * Button for loading scripts from disk.
     */
    private JButton loadSourceButton = new JButton(
            GUISettingsManager.getString("buttons.stats.load"));

    /**
     * Button for exporting scripts to disk.
     */
    private JButton saveSourceButton = new JButton(
            GUISettingsManager.getString("buttons.stats.save"));
    
    /**
     * Button for discarding changes in the editor.
     */
    private JButton revertSourceButton = new JButton(
            GUISettingsManager.getString("buttons.stats.revert"));

    /**
     * Label for the name of the statistic.
     */
    private JLabel nameLabel = new JLabel(
            GUISettingsManager.getString("labels.stats.name"));
    
    /**
     * Field holding the name of the statistic.
     */
    private JTextField nameField = new JTextField("Name");

    /**
     * Text area for writing scripts in.
     */
    private RSyntaxTextArea scriptText = new RSyntaxTextArea(20, 60);

    /**
     * The statistic currently being edited; if the current text area contents
     * differ from this then it is deemed that the user has unsaved changes.
     */
    private GroovyComparisonShim editing = null;

    /**
     * Filter for locating Groovy scripts.
     */
    private static final FileNameExtensionFilter groovyFilenameFilter = new FileNameExtensionFilter(
            "Groovy scripts", "groovy", "gvy", "gy", "gsh");

    /**
     * Create a new tab and all its components; show an empty statistic in the
     * editing window and present a list of available statistics on the left
     * hand side.
     *
     * @param parent
     *            The tabbed pane this exists within.
     */
    public StatsTabPanel(JTabbedPane parent) {
        super(parent, GUISettingsManager.getString("tabs.name.stats"), 1);
        GUISettingsManager.model.addUpdateListener(this);
        configureLayout();
        editNewStatistic();
    }

    /**
     * Construct the layout of the tab - split panel with a list of available
     * statistics on the left and a toolbar at the top and a code editor at the
     * bottom - and populate the tab with it.
     */
    private void configureLayout() {
        GridBagConstraints gbc;

        statList = new JList();
        modelUpdated();
        statList.addListSelectionListener(this);
        statList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        statList.setCellRenderer(new GroovyComparisonShimListCellRenderer());
        JScrollPane statListSP = new JScrollPane(statList);
        statListSP.setMinimumSize(new Dimension(200, 200));
        
        scriptText.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVA);
        scriptText.setCodeFoldingEnabled(true);
        scriptText.setAntiAliasingEnabled(true);
        RTextScrollPane scriptTextSP = new RTextScrollPane(scriptText, true);
        scriptTextSP.setPreferredSize(new Dimension(200, 300));
        
        deleteStatButton.setActionCommand("delete-stat");
        deleteStatButton.addActionListener(this);
        newStatButton.setActionCommand("create-stat");
        newStatButton.addActionListener(this);
        saveStatButton.setActionCommand("save-stat");
        saveStatButton.addActionListener(this);
        loadSourceButton.setActionCommand("load-source");
        loadSourceButton.addActionListener(this);
        saveSourceButton.setActionCommand("save-source");
        saveSourceButton.addActionListener(this);
        revertSourceButton.setActionCommand("revert-source");
        revertSourceButton.addActionListener(this);
        JToolBar editToolbar = new JToolBar();
        editToolbar.setFloatable(false);
        editToolbar.setRollover(false);
        editToolbar.add(newStatButton);
        editToolbar.add(revertSourceButton);
        editToolbar.add(loadSourceButton);
        editToolbar.add(saveStatButton);
        editToolbar.add(saveSourceButton);
        
        JPanel statsListPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.ipady = 10;
        gbc.ipadx = 10;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 3.0;
        gbc.insets = new Insets(10, 10, 10, 5);
        statsListPanel.add(statListSP, gbc);
        gbc.weighty = 0.0;
        gbc.gridy = 3;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0, 10, 10, 5);
        statsListPanel.add(deleteStatButton, gbc);
        
        JPanel statsEditorPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.ipady = 10;
        gbc.ipadx = 10;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridy = 0;
        
        gbc.gridx = 0;
        gbc.insets = new Insets(10, 5, 10, 10);
        statsEditorPanel.add(nameLabel, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(10, 0, 10, 10);
        statsEditorPanel.add(nameField, gbc);
        
        gbc.weighty = 0.0;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 5, 0, 10);
        statsEditorPanel.add(editToolbar, gbc);
        
        gbc.weighty = 1.0;
        gbc.gridy = 2;
        gbc.gridheight = 2;
        gbc.insets = new Insets(0, 5, 10, 10);
        statsEditorPanel.add(scriptTextSP, gbc);
        
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                statsListPanel, statsEditorPanel);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(200);

        this.setLayout(new BorderLayout(0, 0));
        this.add(splitPane, BorderLayout.CENTER);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        Log.debug("stats", "List selection: " + e);
        if (e.getValueIsAdjusting()) {
            return;
        }
        GroovyComparisonShim comp = (GroovyComparisonShim) statList
                .getSelectedValue();
        if (!(comp instanceof GroovyComparisonShim)) {
            return;
        }
        editStatistic(comp);
    }
    
    /**
     * Show the given statistic in the editor.  If the given statistic is
     * already being edited, this does nothing.  If the editor contents differ
     * from the statistic being edited, the user is asked whether they are
     * happy to discard changes.  If they answer 'yes' (or if no modifications
     * have been made) then the new script is shown, and if they answer 'no'
     * then the editor keeps its contents and the list selection is reset to
     * the statistic being edited.  A null statistic shows a new, empty one.
     * 
     * @param stat
     *            The script that should now be shown.
     */
    public void editStatistic(GroovyComparisonShim stat) {
        if (editing == stat) {
            // If the script that is being demanded is the one that is already
            // being displayed, then we need to do nothing.
            return;
        }

        if (editing != null && !editing.getSource().equals(scriptText.getText())) {
            // If a script is shown and it differs from that presently in our
            // editor, the user must confirm discarding the changes.
            Log.info("EDIT");
            if (!GUIUtils
                    .showBooleanConfirm("This will clear any changes you have made to the current statistic.  Contine?")) {
                GroovyComparisonShim selected = (GroovyComparisonShim) statList
                        .getSelectedValue();
                if (selected != editing) {
                    statList.setSelectedValue(editing, true);
                }
                return;
            }
        }
        if (stat == null) {
            try {
                stat = new GroovyComparisonShim("", "",
                        GUISettingsManager.model.getHeader(""),
                        GUISettingsManager.model.getLoop(""));
            } catch (IOException ioe) {
                GUIUtils.showWarning("Failed to create a new statistic: "+ioe.getMessage());
                return;
            }
        }
        editing = stat;
        scriptText.setText(editing.getSource());
        nameField.setText(editing.getName());
    }
    
    /**
     * Delete the presently selected statistic.
     */
    private void deleteStatistic() {
        int selectedIndex = statList.getSelectedIndex();
        String statDir = getStatDir(selectedIndex);
        GroovyComparisonShim stat = (GroovyComparisonShim) statList
                .getSelectedValue();
        GUISettingsManager.model.removeStatistic(statDir, stat);
        statList.setSelectedIndex(selectedIndex);
        if (statList.getSelectedIndex() == -1) {
            editNewStatistic();
        }
    }
    
    /**
     * Save the editor contents back to the model.  This can involve the file
     * being also written to disk.
     *
     * @param writeToDisk
     *            Whether any associated file should be replaced with the
     *            edited version.
     */
    private void saveToModel(boolean writeToDisk) {
        editing.setName(nameField.getText());
        editing.setSource(scriptText.getText());

        if (editing.getFile() != null && writeToDisk) {
            FileWriter fw = null;
            try {
                fw = new FileWriter(editing.getFile());
                fw.write(editing.getSource());
            } catch (IOException ioe) {
                GUIUtils.showWarning("Error saving statistic: "
                        + ioe.getMessage());
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException ioe) {
                    // Ignore and do nothing, as resource is being discarded.
                }
            }
        }

        String statDir = getStatDir(statList.getSelectedIndex());

        if (!GUISettingsManager.model.getStats(statDir).contains(editing)) {
            GUISettingsManager.model.addStatistic(statDir, editing);
            this.modelUpdated();
        }
        statList.setSelectedValue(editing, true);
    }

    /**
     * Allow the user to select a file and save the editor contents to it. If
     * the file exists, it is replaced. If the file does not exist, it is
     * created. This method deals with the errors by itself.
     */
    private void saveToDisk() {
        try {
            saveToModel(false);
            editing.setFile(GUIUtils.showSaveStringToDisk(editing.getSource(),
                    GROOVY_EXTENSION, groovyFilenameFilter));
        } catch (IOException ioe) {
            GUIUtils.showWarning("Failed to save script: " + ioe.getMessage());
        }
    }

    /**
     * Prompt the user to select a file to load into the editor. If one is
     * selected, it is added to the model as a new statistic.
     */
    private void loadSource() {
        final JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
        fc.setFileFilter(groovyFilenameFilter);
        int returnVal = fc.showOpenDialog(this);

        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = fc.getSelectedFile();

        try {
            String name = file.getName();
            if (name.endsWith("." + GROOVY_EXTENSION)) {
                name = name.substring(0, name.length()-(GROOVY_EXTENSION.length()+1));
            }
            File header = GUISettingsManager.model.getHeader(name);
            File loop = GUISettingsManager.model.getLoop(name);
            GroovyComparisonShim comp = new GroovyComparisonShim(name, file, header, loop);
            String statDir = getStatDir(statList.getSelectedIndex());
            GUISettingsManager.model.addStatistic(statDir, comp);
            this.modelUpdated();
            statList.setSelectedValue(comp, true);
        } catch (IOException e) {
            Log.error("stats", "Failed to load file into editor: "+file);
            GUIUtils.showWarning("Failed to load file: " + e.getMessage());
        }
    }
    
    /**
     * Put a new, empty Groovy script into the editor. The editor contents
     * should not be cleared if changes have been made since the last save.
     */
    private void editNewStatistic() {
        editStatistic(null);
    }
    
    /**
     * Listen for button presses and act on them appropriately.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Log.debug("stats", "Action performed: "+e);
        GroovyComparisonShim selected = (GroovyComparisonShim) statList.getSelectedValue();
        if (selected != null && selected.getSource().equals(DIR_CODE)) {
            return;
        }
        switch (e.getActionCommand()) {
        case "delete-stat":
            Log.info("DELETE");
            deleteStatistic();
            break;
        case "revert-source":
            Log.info("REVERT");
            if (editing != null && !editing.getSource().equals(scriptText.getText()) &&
                    GUIUtils.showBooleanConfirm("Reload the editor contents from the selected statistic?")) {
                scriptText.setText(editing.getSource());
            }
            break;
        case "save-stat":
            Log.info("SAVE TO MODEL");
            if (editing != null) {
                saveToModel(true);
            } else {
                GUIUtils.showWarning("You are not currently editing a statistic and thus cannot save it back to the model.");
            }
            break;
        case "save-source":
            Log.info("SAVE TO DISK");
            if (editing != null) {
                saveToDisk();
            } else {
                GUIUtils.showWarning("You are not currently editing a statistic and thus cannot save it back to the model.");
            }
            break;
        case "load-source":
            Log.info("LOAD");
            loadSource();
            break;
        case "create-stat":
            Log.info("CREATE");
            editNewStatistic();
            break;
        default:
            Log.error("Statistics panel","Unrecognised action command");
            break;
        }
    }
    
    /**
     * Get the directory in the script list that contains the script at the
     * selected index.
     *
     * @param selected
     *            The index of a selected script.
     * @return The directory in the script list that owns the selected script
     *         (null if none).
     */
    private String getStatDir(int selected) {
        for (int index = selected; index >= 0; index--) {
            GroovyComparisonShim stat = (GroovyComparisonShim) statList.getModel().getElementAt(index);
            if (stat.getSource().equals(DIR_CODE)) {
                return stat.getName();
            }
        }
        return null;
    }
    
    @Override
    public void activeCorpusChanged(Corpus selected) {
        // This class currently ignores corpus changes.
    }

    @Override
    public void modelUpdated() {
        GroovyComparisonShim selectedItem = (GroovyComparisonShim) statList
                .getSelectedValue();

        Vector<GroovyComparisonShim> stats = new Vector<>();
        for (String statDir : GUISettingsManager.model.getStatDirs()) {
            try {
                File header = GUISettingsManager.model.getHeader(name);
                File loop = GUISettingsManager.model.getLoop(name);
                stats.add(new GroovyComparisonShim(statDir, DIR_CODE, header, loop));
            } catch (IOException ioe) {
                // The directory entry is skipped if its files cannot be found.
            }
            stats.addAll(GUISettingsManager.model.getStats(statDir));
        }
        statList.setListData(stats);
        statList.setSelectedValue(selectedItem, true);
    }

}
