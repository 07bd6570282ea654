/*
 * Shows a corpus, or one file of it, as a two-column table of numbered lines in a chosen display
 * mode, and marks search hits in that table. Loading runs through displayText: a SwingWorker
 * builds a DefaultTableModel off the event thread from Text.getFullText, and its done() swaps the
 * model in, restores the prior row selection and clears isLoading. The header's toggle buttons
 * open popups that send "change-..." action commands back to actionPerformed, which updates
 * corpus, corpusFile or displayMode and reloads. A search needs a loaded model, so the copying
 * constructor waits for isLoading to clear before repeating the source panel's last search. save
 * writes the text column to a .txt file named from the header labels.
 */
package uk.ac.obtero.cass.lancsbox.gui.text;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.JLabelExt;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialogExt;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.SaveCallback;
import uk.ac.obtero.cass.lancsbox.gui.popups.CorpusSelectPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.DMPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.FileSelectPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.SearchCallback;
import uk.ac.obtero.cass.lancsbox.gui.table.WrappedRenderer;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.text.Text;

/**
 * The panel is its own listener for the header buttons and for keys on the table, and the popups
 * it opens report back to it through action commands.
 */
public class TextPanel extends JPanel implements GCPanel, ActionListener, KeyListener {

    /**
     * Column names set on every freshly built model; TEXT_COLUMN and TEXT_LINE_COLUMN index into
     * this array, so reordering it means changing both.
     */
    protected static final String[] COLUMNS = {"Line", "Text"};
    protected static final int TEXT_COLUMN = 1;
    protected static final int TEXT_LINE_COLUMN = 0;
    protected static final String NO_TAGS = "Text";
    protected static final String TAGS = "Tags";
    protected static final float NORMALIZE = 1000;
    /**
     * Extension added in save(File, SaveCallback) after the corpus, file and display-mode parts of
     * the file name.
     */
    protected static final String SAVE_FILE_TYPE = ".txt";
    private boolean showTags = false;
    /**
     * Current source; when it is null and corpusFile is null too, displayText installs an empty
     * model instead of loading.
     */
    private Corpus corpus = null;
    /**
     * The three popup dialogs are kept so a second press of the same button disposes the open one,
     * and so the "change-..." commands can read the chosen value back from the dialog's content
     * pane.
     */
    private JDialog corpusPopup = null;
    private JDialog filePopup = null;
    private JDialog dmPopup = null;
    /**
     * Last non-blank search run here, kept so a copy of this panel can repeat it.
     */
    private SearchTerm lastSearch = null;
    /**
     * Set to true when a load starts and cleared only in the load worker's done(); the copying
     * constructor's search thread polls it.
     */
    private boolean isLoading = false;
    private Token.DM displayMode = Token.DM.TOKEN;
    /**
     * Starts right-to-left only when the setting "display.default.RtoL" is above zero; Ctrl+* in
     * keyPressed flips it later.
     */
    private boolean rightToLeft = (GUISettingsManager.getInt("display.default.RtoL") > 0) ? true : false;
    /**
     * Null means the whole corpus; "change-file" maps the popup's all-files entry to null.
     */
    private CorpusFile corpusFile = null;
    /**
     * When false, displayText creates no progress dialog and the search callback skips refreshing
     * labels and setting the highlighter.
     */
    private boolean isInteractive = true;

    /**
     * Builds the widgets and table settings but loads nothing, so the table keeps the placeholder
     * model from initComponents until a source is shown.
     */
    public TextPanel() {
        initComponents();
        textTable.setTypeColumnIndex(TEXT_COLUMN);
        textTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
        // Grid lines drawn in the background colour, so cell borders don't show.
        textTable.setGridColor(textTable.getBackground());
        textTable.addKeyListener(this);
    }

    /**
     * Shows the same corpus and file as other, in other's display mode, skipping the
     * restricted-access check, and then repeats other's last search if there is one. A negative
     * nthTerm goes through the SearchCallback overload with a null callback, which itself searches
     * with -1.
     */
    public TextPanel(TextPanel other, int nthTerm) {
        // One load only, in the display mode set first: a second load would finish in either
        // order, and the later model would drop the search's selection and highlight.
        this();
        setDisplayMode(other.displayMode);
        setSource(other.corpus, other.corpusFile, false);
        // Marked as loading here as well so that the wait loop below holds until a load's done()
        // has cleared the flag.
        isLoading = true;
        if (other.lastSearch != null) {
            // The wait and the search run on a worker thread because the flag they wait on is
            // cleared by the load's done(), which runs on the event thread; polling there would
            // stop done() from ever running.
            SwingWorker search = new SwingWorker() {
                @Override
                protected Object doInBackground() throws Exception {
                    // wait until the text has been displayed before repeating the search
                    while (isLoading()) {
                        // Checks again every 50 ms.
                        Thread.sleep(50);
                    }
                    if (nthTerm < 0) {
                        search(other.lastSearch, null);
                    }
                    else {
                        search(other.lastSearch, nthTerm);
                    }
                    return null;
                 }

                @Override
                protected void done() {
                    // get() rethrows any failure from the search as an ExecutionException; its
                    // cause is printed and shown in an error dialog.
                    try {
                        System.out.println("Done");
                        get();
                    } catch (ExecutionException e) {
                        e.getCause().printStackTrace();
                        String msg = String.format("Unexpected problem: %s", e.getCause().toString());
                        JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                 }
            };
            search.execute();
        }
    }

    /**
     * Opens on the given file, or the whole corpus when corpusFile is null, in the given mode. A
     * null corpus shows the no-corpus warning; a restricted one shows checkCorpus's warning and
     * then that warning too.
     */
    public TextPanel(Corpus corpus, CorpusFile corpusFile, Token.DM displayMode) {
        // One load only, started after the corpus, file and display mode are all set.
        this();
        this.corpus = corpus;
        this.corpusFile = corpusFile;
        this.displayMode = displayMode;
        if ((corpus != null) && (checkCorpus(corpus))) {
            displayText();
        }
        else {
            GUIUtils.showNoCorpusWarning();
        }
    }

    /**
     * Whole-corpus view in the default TOKEN display mode.
     */
    public TextPanel(Corpus corpus) {
        this();
        this.corpus = corpus;
        if ((corpus != null) && (checkCorpus(corpus))) {
            displayText();
        }
        else {
            GUIUtils.showNoCorpusWarning();
        }
    }

    /**
     * Sets only the field and the button label and does not reload; the copying constructor relies
     * on this to set the mode before its single load.
     */
    public void setDisplayMode(Token.DM displayMode) {
        this.displayMode = displayMode;
        // The label is the down-arrow plus the mode name; save() strips "▼ " from it to build the
        // file name, so the two must stay in step.
        dmButton.setText("\u25BC " + displayMode.toString());
    }

    public boolean isLoading() {
        return this.isLoading;
    }

    public void setInteractive(boolean isInteractive) {
        this.isInteractive = isInteractive;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        textTableSP = new javax.swing.JScrollPane();
        textTable = new uk.ac.obtero.cass.lancsbox.gui.table.GCTable();
        buttons = new javax.swing.JPanel();
        corpusButton = new javax.swing.JToggleButton();
        fileButton = new javax.swing.JToggleButton();
        dmButton = new javax.swing.JToggleButton();
        corpusName = new javax.swing.JLabel();
        fileName = new javax.swing.JLabel();
        occurrencesLabel = new javax.swing.JLabel();
        searchTermLabel = new javax.swing.JLabel();
        searchTerm = new JLabelExt();
        occurrences = new javax.swing.JLabel();

        textTableSP.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        // Placeholder model with one empty row; every load replaces it.
        textTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null}
            },
            new String [] {
                "Line", "Text"
            }
        ));
        textTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
        textTableSP.setViewportView(textTable);

        corpusButton.setFont(corpusButton.getFont().deriveFont(corpusButton.getFont().getStyle() | java.awt.Font.BOLD, corpusButton.getFont().getSize()+2));
        corpusButton.setText("\u25BC Corpus");
        // Each action command string here must match a case in actionPerformed.
        corpusButton.setActionCommand("show-change-corpus");
        corpusButton.setBorderPainted(false);
        corpusButton.setContentAreaFilled(false);
        corpusButton.addActionListener(this);

        fileButton.setFont(fileButton.getFont().deriveFont(fileButton.getFont().getStyle() | java.awt.Font.BOLD, fileButton.getFont().getSize()+2));
        fileButton.setText("\u25BC Text");
        fileButton.setActionCommand("show-change-file");
        fileButton.setBorderPainted(false);
        fileButton.setContentAreaFilled(false);
        fileButton.addActionListener(this);

        dmButton.setFont(dmButton.getFont().deriveFont(dmButton.getFont().getStyle() | java.awt.Font.BOLD, dmButton.getFont().getSize()+2));
        dmButton.setText("\u25BC Display");
        dmButton.setActionCommand("show-change-dm");
        dmButton.setBorderPainted(false);
        dmButton.setContentAreaFilled(false);
        dmButton.addActionListener(this);

        corpusName.setFont(corpusName.getFont().deriveFont(corpusName.getFont().getSize()+2f));

        fileName.setFont(fileName.getFont().deriveFont(fileName.getFont().getSize()+2f));

        occurrencesLabel.setFont(occurrencesLabel.getFont().deriveFont(occurrencesLabel.getFont().getStyle() | java.awt.Font.BOLD, occurrencesLabel.getFont().getSize()+2));
        occurrencesLabel.setText("Occurrences");
        occurrencesLabel.setToolTipText("per 1,000 tokens");

        searchTermLabel.setFont(searchTermLabel.getFont().deriveFont(searchTermLabel.getFont().getStyle() | java.awt.Font.BOLD, searchTermLabel.getFont().getSize()+2));
        searchTermLabel.setText("Search Term");

        searchTerm.setFont(searchTerm.getFont().deriveFont(searchTerm.getFont().getSize()+2f));
        searchTerm.setMaximumSize(new java.awt.Dimension(20, 0));

        occurrences.setFont(occurrences.getFont().deriveFont(occurrences.getFont().getSize()+2f));

        // Header row, left to right: search term, occurrences, corpus button and name, file button
        // and name, display-mode button.
        javax.swing.GroupLayout buttonsLayout = new javax.swing.GroupLayout(buttons);
        buttons.setLayout(buttonsLayout);
        buttonsLayout.setHorizontalGroup(
            buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(buttonsLayout.createSequentialGroup()
                .addComponent(searchTermLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(searchTerm, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                .addComponent(occurrencesLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(occurrences, javax.swing.GroupLayout.DEFAULT_SIZE, 22, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                .addComponent(corpusButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(corpusName, javax.swing.GroupLayout.DEFAULT_SIZE, 19, Short.MAX_VALUE)
                .addGap(17, 17, 17)
                .addComponent(fileButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fileName, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
                .addGap(17, 17, 17)
                .addComponent(dmButton)
                .addContainerGap())
        );
        buttonsLayout.setVerticalGroup(
            buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(corpusName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(fileName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(corpusButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(fileButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(searchTermLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(buttonsLayout.createSequentialGroup()
                .addGap(1, 1, 1)
                .addGroup(buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(occurrences, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dmButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(searchTerm, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(occurrencesLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(buttons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(textTableSP, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        // The header keeps its preferred height and the table takes all the remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(buttons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(textTableSP, javax.swing.GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Switches to the whole of a corpus and reloads it. A restricted corpus leaves the old table
     * on screen after the warning, while a null corpus passes checkCorpus and displayText then
     * clears the table.
     */
    public void setSource(Corpus corpus) {
        this.corpus = corpus;
        this.corpusFile = null;
        if (checkCorpus(corpus)) {
            displayText();
        }
    }

    /**
     * With bypassCorporaRestriction true, the restricted-access check is skipped both here and
     * inside displayText.
     */
    public void setSource(Corpus corpus, CorpusFile corpusFile, boolean bypassCorporaRestriction) {
        this.corpus = corpus;
        this.corpusFile = corpusFile;
        if (bypassCorporaRestriction || checkCorpus(corpus)) {
            displayText(bypassCorporaRestriction);
        }
    }

    /**
     * Returns false only for a non-null corpus with restricted access, after warning the user;
     * null passes so that callers reach displayText's empty-table case.
     */
    public boolean checkCorpus(Corpus corpus) {
        if ((corpus != null) && (corpus.isRestrictedAccess())) {
            GUIUtils.showWarning("The Text tool is not available for corpora with restricted access.");
            return false;
        }
        return true;
    }

    protected void displayText() {
        displayText(false);
    }

    /**
     * Sets the header labels at once, then loads the text on a worker and shows it as rows
     * numbered from 1.
     */
    protected void displayText(boolean bypassCorporaRestriction) {
        // This early exit installs a model with no columns and leaves isLoading unchanged.
        if (((corpus == null) && (corpusFile == null)) ||
                (!bypassCorporaRestriction && (corpus.isRestrictedAccess()))) {
            textTable.setModel(new DefaultTableModel());
            return;
        }
        // The labels change straight away, before the text arrives.
        corpusName.setText(getCorpus().getName());
        if (corpusFile == null) {
            fileName.setText(FileSelectPopup.ALL.getName());
        }
        else {
            fileName.setText(corpusFile.getName());
        }

        isLoading = true;
        final ProgressDialog progressDialog = (isInteractive) ? new ProgressDialogExt(ObteroBox.getGlobalUI(), "Working...") : null;
        if (isInteractive) progressDialog.setVisibleDelayed("Displaying text...", 2000);

        // doInBackground only builds the model off the event thread; every change to the table
        // happens in done(), on the event thread.
        SwingWorker<DefaultTableModel, Void> displayThread = new SwingWorker<DefaultTableModel, Void>() {
            @Override
            protected DefaultTableModel doInBackground() throws Exception {
                DefaultTableModel results = new DefaultTableModel();

                Text t = null;
                // A file's text when one is chosen, otherwise the whole corpus's text.
                if (corpusFile != null) {
                    t = new Text(corpus, corpusFile);
                }
                else {
                    t = new Text(corpus);
                }
                if (isInteractive) t.setProgressDialog(progressDialog);
                // One string per line, rendered in the current display mode.
                ArrayList<String> lines = t.getFullText(GUIUtils.status, displayMode);
                int row = 0;
                // Column names are always set, so an empty result still has both columns.
                results.setColumnIdentifiers(COLUMNS);
                if ((lines != null) && (!lines.isEmpty())) {
                    if (isInteractive) progressDialog.setCurrentSize(lines.size());
                    if (isInteractive) progressDialog.setProgressValue(0);
                    // Numbering starts at 1, so the last row holds the largest number, which
                    // refreshColumnWidths measures.
                    row = 1;
                    for (String line : lines) {
                        // Only one trailing newline is removed: "the cat\n" becomes "the cat", and
                        // "a\n\n" becomes "a\n".
                        if (line.endsWith("\n")) {
                            line = line.substring(0, line.length() - 1);
                        }
                        results.addRow(new Object[] {row++, line});
                        if (isInteractive) progressDialog.increment();
                        // Cancelling stops adding rows, but the partial model is still returned
                        // and shown.
                        if (isInteractive && progressDialog.isCanceled()) break;
                    }
                }
                return results;
            }

            @Override
            protected void done() {
                try {
                    System.out.println("Done");
                    // Cleared before get(), so a failed load also ends the loading state and lets
                    // a waiting search go ahead.
                    isLoading = false;
                    if (isInteractive && progressDialog.isCanceled()) {
                        GUIUtils.status.showProgress(false);
                        GUIUtils.status.setMessage("Cancelled");
                    }
                    final DefaultTableModel results = get();
                    // Selected rows are read before the model swap and re-selected by index
                    // afterwards; with rows 4 and 9 selected before a display-mode change, rows 4
                    // and 9 are selected again.
                    final int[] priorSelection = textTable.getSelectedRows();
                    textTable.setModel(results);
                    refreshLabels();
                    // A fresh WrappedRenderer with the current right-to-left state goes on the
                    // text column after each model swap; keyPressed later casts this column's
                    // renderer to WrappedRenderer.
                    textTable.getColumnModel().getColumn(TEXT_COLUMN).setCellRenderer(new WrappedRenderer(rightToLeft));
                    // The same progress dialog now tracks re-selection, sized to the number of
                    // rows being restored.
                    if (isInteractive) progressDialog.setCurrentSize(priorSelection.length);
                    if (isInteractive) progressDialog.setProgressValue(0);
                    if (priorSelection.length > 0) {
                        ListSelectionModel selection = textTable.getSelectionModel();
                        for (int row : priorSelection) {
                            selection.addSelectionInterval(row, row);
                            if (isInteractive) progressDialog.increment();
                            if (isInteractive && progressDialog.isCanceled()) break;
                        }
                    }
                    if (isInteractive) progressDialog.dispose();
                } catch (ExecutionException e) {
                    e.getCause().printStackTrace();
                    String msg = String.format("Unexpected problem: %s",
                            e.getCause().toString());
                    JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        };
        displayThread.execute();
    }

    /**
     * Shows the table's hit count as "raw (normalised)", for example "12 (3.5)"; the occurrences
     * label's tooltip gives the normalised figure as per 1,000 tokens.
     */
    protected void refreshLabels() {
        String raw = GCPanel.INTEGER_FORMAT.format(textTable.getHits());
        String normalised = GUIUtils.formatDouble(textTable.getHitsNormalised());
        occurrences.setText("" + raw + " (" + normalised + ")");

        refreshColumnWidths();
    }

    /**
     * Fixes the line column to the pixel width of the last row's number padded with one space each
     * side; with 2431 lines it measures " 2431 " in the table font. An empty table is left alone.
     */
    protected void refreshColumnWidths() {
        if ((textTable.getColumnCount() == 0) || (textTable.getRowCount() == 0)) return;
        TableColumn col = textTable.getColumnModel().getColumn(TEXT_LINE_COLUMN);
        String largestNumber = textTable.getValueAt(textTable.getRowCount() - 1, TEXT_LINE_COLUMN).toString();
        int width = textTable.getFontMetrics(textTable.getFont()).stringWidth(" " + largestNumber + " ");
        col.setMinWidth(width);
        col.setMaxWidth(width);
    }

    /**
     * The listener is not used; this searches with nthTerm -1.
     */
    @Override
    public void search(SearchTerm searchTerm, SearchCallback listener) {
        search(searchTerm, -1);
    }

    public void search(SearchTerm searchTerm, int nthTerm) {
        search(searchTerm, nthTerm, null);
    }

    /**
     * Blank terms return at once and leave lastSearch and the labels unchanged. The header shows a
     * shortened term with the full text as its tooltip, and doLastInCallBack runs after the search
     * completes, whether or not the panel is interactive.
     */
    public void search(SearchTerm searchTerm, int nthTerm, final Runnable doLastInCallBack) {
        if (searchTerm.toString().trim().isEmpty()) return;

        String longText = searchTerm.toString();
        String shortText = GraphCollUI.maxLenghtString(longText);
        this.searchTerm.setText(shortText);
        this.searchTerm.setToolTipText(longText);
        lastSearch = searchTerm;
        SearchTerm textSearch = searchTerm;

        // Set again on every search because the corpus can change between searches through the
        // corpus popup.
        textTable.setPunctuationCleaner(getCorpus());
        textTable.search(textSearch, TEXT_COLUMN, nthTerm, isInteractive, new SearchCallback() {
            @Override
            public void searchComplete() {
                if (isInteractive) {
                    refreshLabels();
                    // Cell (0, 1) is in the text column; the instanceof check skips highlighting
                    // when that column has some other renderer.
                    TableCellRenderer cellRenderer = textTable.getCellRenderer(0, 1);
                    if (cellRenderer instanceof WrappedRenderer) {
                        ((WrappedRenderer)cellRenderer).setHighlighter(searchTerm);
                    }
                }
                
                if (doLastInCallBack != null)
                    doLastInCallBack.run();
            }
        });
    }
    
    /**
     * Track currently selected row
     * 
     */
    public int getFileLineOfCurrentSelectedRow() {
        // Row index in the table view, or -1 when nothing is selected.
        return textTable.getSelectedRow();
    }
        
    /**
     * Null when nothing is selected; otherwise the text column of the selected row, as rendered in
     * the current display mode.
     */
    public String geFileLineTextOfCurrentSelectedRow() {
        if(textTable.getSelectedRow() < 0) return null;
        return textTable.getValueAt(textTable.getSelectedRow(), TEXT_COLUMN).toString();
    }
    
    @Override
    public void save() {
        // A null folder means the user cancelled the folder dialog.
        File folder = GUIUtils.showFolderSelect(true, true);
        if (folder == null) return;
        save(folder, null);
    }
    
    @Override
    public void save(File folder, SaveCallback callback) {
        // mkdir creates only the last folder in the path, not missing parents.
        if (!folder.exists()) folder.mkdir();
        
        String path = folder.getAbsolutePath() + ObteroBox.SEP + corpusName.getText() +"_";
        path += fileName.getText() + "_" + dmButton.getText().replace("▼ ", "") + SAVE_FILE_TYPE;
        
        // Writes every row's text column, one per line, without the line numbers, not just the
        // selected rows.
        ArrayList<String> lines = new ArrayList<>();
        // The cast holds because every model this class installs is a DefaultTableModel.
        DefaultTableModel model = (DefaultTableModel) textTable.getModel();
        for (int row = 0; row < model.getRowCount(); row++) {
            lines.add(model.getValueAt(row, TEXT_COLUMN).toString());
        }
        FileIO.writeLines(path, lines);
        
        if (callback != null) callback.saveComplete();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // "show-..." commands open or close a popup; "change-..." commands come from a popup and
        // apply the choice.
        switch(e.getActionCommand()) {
            case "show-change-corpus":
                // A disposed dialog is no longer displayable, so a popup closed any other way is
                // rebuilt on the next press.
                if ((corpusPopup == null) || (!corpusPopup.isDisplayable())) {
                    CorpusSelectPopup window = new CorpusSelectPopup(this);
                    Point loc = GUIUtils.getLocationRelativeTo(corpusButton);
                    corpusPopup = GUIUtils.showCustomPopup("Select Corpus", window, loc);
                }
                else {
                    corpusPopup.dispose();
                }
                break;
            case "change-corpus":
                // The chosen corpus is read from the first component of the open popup's content
                // pane, so this command only works while that popup exists.
                CorpusSelectPopup window = (CorpusSelectPopup) corpusPopup.getContentPane().getComponent(0);
                this.corpus = window.getCorpus();
                corpusPopup.dispose();
                corpusFile = null;
                // Reloads the whole new corpus; an open file popup is closed since its file list
                // belonged to the old corpus.
                setSource(corpus);
                if (filePopup != null) filePopup.dispose();
                break;
            case "show-change-file":
                if ((filePopup == null) || (!filePopup.isDisplayable())) {
                    FileSelectPopup fileWindow = new FileSelectPopup(getCorpus(), this);
                    Point loc = GUIUtils.getLocationRelativeTo(fileButton);
                    filePopup = GUIUtils.showCustomPopup("Select File", fileWindow, loc);
                }
                else {
                    filePopup.dispose();
                }
                break;
            case "change-file":
                FileSelectPopup fileWindow = (FileSelectPopup) filePopup.getContentPane().getComponent(0);
                this.corpusFile = fileWindow.getFile();
                // Identity check against the popup's all-files entry, which maps to null, meaning
                // the whole corpus.
                if (corpusFile == fileWindow.getAll()) {
                    corpusFile = null;
                }
                filePopup.dispose();
                displayText();
                break;
            case "show-change-dm":
                if ((dmPopup == null) || (!dmPopup.isDisplayable())) {
                    DMPopup dm = new DMPopup(getCorpus(), this);
                    Point loc = GUIUtils.getLocationRelativeTo(dmButton);
                    dmPopup = GUIUtils.showCustomPopup("Change Display", dm, loc);
                }
                else {
                    dmPopup.dispose();
                }
                break;
            case "change-dm":
                DMPopup popup = (DMPopup) dmPopup.getContentPane().getComponent(0);
                // Same change as setDisplayMode, followed here by a reload in the new mode.
                displayMode = popup.getDisplayMode();
                dmButton.setText("\u25BC " + displayMode.toString());
                dmPopup.dispose();
                displayText();
                break;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:variables
    private javax.swing.JPanel buttons;
    private javax.swing.JToggleButton corpusButton;
    private javax.swing.JLabel corpusName;
    private javax.swing.JToggleButton dmButton;
    private javax.swing.JToggleButton fileButton;
    private javax.swing.JLabel fileName;
    private javax.swing.JLabel occurrences;
    private javax.swing.JLabel occurrencesLabel;
    private javax.swing.JLabel searchTerm;
    private javax.swing.JLabel searchTermLabel;
    /**
     * Holds the search hits that refreshLabels reads and the selection used by the row getters.
     */
    private uk.ac.obtero.cass.lancsbox.gui.table.GCTable textTable;
    private javax.swing.JScrollPane textTableSP;
    // End of variables declaration//GEN-END:variables

    @Override
    public Corpus getCorpus() {
        return this.corpus;
    }

    @Override
    public boolean supportsAdvancedSearches() {
        // Tells callers that this panel does not support advanced searches.
        return false;
    }
    
    /**
     * No action; only keyPressed is used.
     */
    @Override
    public void keyTyped(KeyEvent e) {
        
    }

    /**
     * VK_MULTIPLY is the keypad star and VK_8 is the main-row 8 key, which carries * on many
     * layouts. The existing renderer is updated in place and the table repainted, so no reload is
     * needed.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        // Ctrl + '*' toggles right-to-left rendering of the text column
        if (e.isControlDown() && ((e.getKeyCode() == KeyEvent.VK_MULTIPLY) || (e.getKeyCode() == KeyEvent.VK_8))) {
            // The flipped value is also used for the renderer built on the next load.
            rightToLeft = !rightToLeft;
            WrappedRenderer renderer = ((WrappedRenderer)(textTable.getColumnModel().getColumn(TEXT_COLUMN).getCellRenderer()));
            renderer.isRightToLeft(rightToLeft);
            textTable.repaint();
        }
    }

    /**
     * No action; only keyPressed is used.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        
    }
}
