package uk.ac.obtero.cass.lancsbox.gui.scripts;

import com.esotericsoftware.minlog.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.TabPanel;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;
import uk.ac.obtero.cass.lancsbox.model.scripts.Scripts;

/**
 * Tab panel for editing groovy scripts
 */
public class ScriptsTabPanel extends TabPanel implements ActionListener, ListSelectionListener {
    public static final String DIR_CODE = "---Directory---\n Do not edit.";

    private JPanel buttonsPanel;
    private RSyntaxTextArea codeEdit;
    private JScrollPane codeEditSP;
    private JButton delete;
    private JPanel editPanel;
    private JButton newScript;
    private JButton revert;
    private JButton save;
    private JButton saveAs;

    private JList<GroovyScript> scriptList;
    private JScrollPane scriptListSP;
    private JSplitPane splitPane;
    private JPanel selectPanel;

    public ScriptsTabPanel(JTabbedPane parentPane) {
        super(parentPane, "Scripts", true);

        initComponents();
        initCodeEditor();
        initListeners();

        getLoadedScripts();
    }

    protected void getLoadedScripts() {
        DefaultListModel<GroovyScript> model =  new DefaultListModel<GroovyScript>();
        for (GroovyScript script : Scripts.getScripts()) {
            model.addElement(script);
        }
        this.scriptList.setModel(model);
    }

    public void initListeners(){
        this.newScript.setActionCommand("new-script");
        this.newScript.addActionListener(this);
        this.revert.setActionCommand("revert-script");
        this.revert.addActionListener(this);
        this.save.setActionCommand("save-script");
        this.save.addActionListener(this);
        this.saveAs.setActionCommand("save-script-as");
        this.saveAs.addActionListener(this);
        this.delete.setActionCommand("delete-script");
        this.delete.addActionListener(this);

        this.scriptList.addListSelectionListener(this);
    }

    protected void initCodeEditor() {
        codeEdit.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_GROOVY);
        codeEdit.setCodeFoldingEnabled(true);
        codeEdit.setAnimateBracketMatching(true);
        codeEdit.setAutoIndentEnabled(true);
        codeEdit.setBracketMatchingEnabled(true);
        codeEdit.setCloseCurlyBraces(true);
        codeEdit.setCloseMarkupTags(true);
        codeEdit.setFont(ObteroBox.FONT);
        codeEdit.setAntiAliasingEnabled(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case "new-script":
                createNewScript();
                break;
            case "revert-script":
                showSelectedScript();
                break;
            case "save-script":
                saveCurrentScript(true);
                break;
            case "save-script-as":
                saveCurrentScript(false);
                break;
            case "delete-script":
                deleteScript();
                break;
            default:
                break;
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            showSelectedScript();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        splitPane = new JSplitPane();
        selectPanel = new JPanel();
        scriptListSP = new JScrollPane();
        scriptList = new JList<>();
        editPanel = new JPanel();
        codeEditSP = new JScrollPane();
        codeEdit = new RSyntaxTextArea();
        buttonsPanel = new JPanel();
        newScript = new JButton();
        revert = new JButton();
        save = new JButton();
        saveAs = new JButton();
        delete = new JButton();

        splitPane.setDividerLocation(150);

        scriptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scriptList.setCellRenderer(new GroovyScriptCellRenderer());
        scriptListSP.setViewportView(scriptList);

        GroupLayout selectPanelLayout = new GroupLayout(selectPanel);
        selectPanel.setLayout(selectPanelLayout);
        selectPanelLayout.setHorizontalGroup(
            selectPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scriptListSP, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
        );
        selectPanelLayout.setVerticalGroup(
            selectPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(selectPanelLayout.createSequentialGroup()
                .addComponent(scriptListSP, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        splitPane.setLeftComponent(selectPanel);

        codeEdit.setColumns(20);
        codeEdit.setRows(5);
        codeEditSP.setViewportView(codeEdit);

        newScript.setText("New");

        revert.setText("Revert");

        save.setText("Save");

        saveAs.setText("Save as");

        delete.setText("Delete");

        GroupLayout buttonsPanelLayout = new GroupLayout(buttonsPanel);
        buttonsPanel.setLayout(buttonsPanelLayout);
        buttonsPanelLayout.setHorizontalGroup(
            buttonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(buttonsPanelLayout.createSequentialGroup()
                .addComponent(newScript, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(revert, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(save, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveAs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(delete, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        buttonsPanelLayout.setVerticalGroup(
            buttonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(buttonsPanelLayout.createSequentialGroup()
                .addGroup(buttonsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(newScript)
                    .addComponent(revert)
                    .addComponent(save)
                    .addComponent(saveAs)
                    .addComponent(delete))
                .addGap(0, 0, 0))
        );

        GroupLayout editPanelLayout = new GroupLayout(editPanel);
        editPanel.setLayout(editPanelLayout);
        editPanelLayout.setHorizontalGroup(
            editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(codeEditSP)
            .addComponent(buttonsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        editPanelLayout.setVerticalGroup(
            editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, editPanelLayout.createSequentialGroup()
                .addComponent(buttonsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(codeEditSP, GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE))
        );

        splitPane.setRightComponent(editPanel);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 527, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(splitPane)
        );
    }// </editor-fold>                        

    protected void showSelectedScript() {
        GroovyScript script = this.scriptList.getSelectedValue();
        if (script != null) {
            this.codeEdit.setText(script.getCode());
        }
    }

    protected void createNewScript() {
        String code = this.codeEdit.getText();
        File output = GUIUtils.showFolderSelect(GUISettingsManager.getPath("scripts.dir"), false, true);
        if (output != null) {
            String path = output.getAbsolutePath();
            if (!path.endsWith(".groovy")) {
                path += ".groovy";
            }
            FileIO.write(path, code);

            GroovyScript script = new GroovyScript();
            script.load(new File(path), code);

            DefaultListModel<GroovyScript> model = (DefaultListModel)this.scriptList.getModel();
            model.addElement(script);
            this.scriptList.setSelectedValue(script, true);

            Scripts.registerScript(script);
        }
    }

    protected void saveCurrentScript(boolean overwrite) {
        if (overwrite) {
            // TODO: warn of overwrite/override?
            GroovyScript script = this.scriptList.getSelectedValue();
            if (script == null) {
                return;
            }
            String code = this.codeEdit.getText();
            script.setCode(code);
            FileIO.write(script.getFile().getAbsolutePath(), code);
        } else {
            createNewScript();
        }
    }

    protected void deleteScript() {
        GroovyScript selected = this.scriptList.getSelectedValue();
        if (selected == null) {
            return;
        }
        if (!selected.getFile().delete()) {
            Log.error("Couldn't delete file for script: " + selected.getName());
        }

        DefaultListModel<GroovyScript> model = (DefaultListModel<GroovyScript>)this.scriptList.getModel();
        model.remove(this.scriptList.getSelectedIndex());
        Scripts.deregisterScript(selected);

        this.codeEdit.setText("");
    }
}
