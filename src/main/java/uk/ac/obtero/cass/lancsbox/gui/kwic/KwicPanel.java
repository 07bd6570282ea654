/*
 * Shows the results of a KWIC search as a KwicTable under a single row of labels (search term,
 * occurrence count with a per-10k-token rate, text count, corpus, context width) and buttons that
 * open popups. A new search, a context-width change and a display-mode change each compute a KWIC
 * on a SwingWorker and end in displaySearchResults, which rebuilds the table, rewrites the labels
 * and notifies every ResultListener. Filters are kept in one list that the filter panel and popups
 * edit, and updateFilterUI applies that list to the table and recounts the occurrence and text
 * labels. The window-width, display-mode and filter jobs share the single `updater` slot. When two
 * KwicPanels sit in a SplitPanel, each finds the other to decide whether comparison is possible,
 * and runTtest posts both tables' per-file frequencies through HTMLReader and shows the returned
 * HTML.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import com.esotericsoftware.minlog.Log;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialogExt;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.SaveCallback;
import uk.ac.obtero.cass.lancsbox.gui.SplitPanel;
import uk.ac.obtero.cass.lancsbox.gui.SplitPanelListener;
import uk.ac.obtero.cass.lancsbox.gui.SplitTab;
import uk.ac.obtero.cass.lancsbox.gui.popups.CorpusSelectPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.DMPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.FilterPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.Filterable;
import uk.ac.obtero.cass.lancsbox.gui.popups.HTMLPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.RandomisePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.WindowPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.gui.table.SearchCallback;
import uk.ac.obtero.cass.lancsbox.gui.whelk.WhelkPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;
import uk.ac.obtero.cass.lancsbox.model.load.HTMLReader;
import uk.ac.obtero.cass.lancsbox.model.whelk.Whelk;

/**
 * A UI element to handle the display of table view of Key Words In Context (KWIC)
 *
 */
public class KwicPanel extends javax.swing.JPanel implements GCPanel, Filterable, ActionListener, DocumentListener, MouseListener, SplitPanelListener
{
    /**
     * Minimum context width used by fullScreen: when either side of the current window is narrower
     * than this, the top panel of the split view is recomputed with that side raised to this
     * value.
     */
    public static int DEFAULT_SPAN = 5;
    /**
     * Upper limit given to the WindowPopup when the panel's corpus reports restricted access,
     * capping the context width the user can pick.
     */
    public static int RESTRICTED_MAX_CONTEXT = 25;

    /**
     * Current results. This is null before the first search and again after "change-corpus";
     * getCorpus, search and enableDisableTTest each check for that.
     */
    private KWIC kwic;
    /**
     * Viewport components taken out by showFilterPanel and put back by hideFilterPanel; it is only
     * read after showFilterPanel has filled it, because the tableView flag guards both calls.
     */
    private Component[] hiddenPanel=null;
    /**
     * Non-null only while the filter panel is in the viewport, so refreshFilterList does nothing
     * while the table is showing.
     */
    private FilterPanel filterPanel=null;
    /**
     * True while the scroll pane shows the table and false while it shows the filter panel;
     * showFilterPanel and hideFilterPanel return early when the flag says there is nothing to do,
     * so repeated calls are harmless.
     */
    private boolean tableView=true;
    /**
     * Each popup is kept so that a second press of its button disposes the open dialog instead of
     * opening another, and so that the matching "change-..." command can read the popup's panel
     * from component 0 of its content pane.
     */
    private JDialog corpusPopup=null;
    private JDialog windowPopup=null;
    private JDialog randomPopup=null;
    private JDialog dmPopup=null;
    
    /**
     * Filters applied to the table. copyFilters stores the other panel's list object itself, so
     * afterwards both panels hold the same list and in-place changes such as clear or removeAll
     * are seen by both, while displaySearchResults assigns a fresh list and leaves the shared one
     * untouched.
     */
    private ArrayList<FilterType> filters = new ArrayList<>();
    /**
     * Called in order of registration through notifyResultsListeners whenever results or filtered
     * counts change.
     */
    private ArrayList<ResultListener> resultListeners = new ArrayList<>();
    /**
     * Token display mode passed to every computeKWIC call made by this panel; it is replaced by
     * the "change-dm" command or by setDisplayMode.
     */
    private Token.DM displayMode = Token.DM.TOKEN;
    
    /**
     * Corpus used for a new search while kwic is null. It starts as the model's current corpus and
     * is replaced by "change-corpus".
     */
    private Corpus defaultCorpus = null;
    /**
     * Single background-job slot shared by updateKwicWindow, updateDisplayMode and updateFilterUI.
     * The first two return without doing anything while it is non-null, whereas updateFilterUI
     * cancels the running job and takes the slot; each job's done() sets it back to null.
     */
    private SwingWorker updater = null;
    /**
     * Used to test the network connection in enableDisableTTest and to post comparison data in
     * runTtest.
     */
    private HTMLReader website = null;
    
    /**
     * Set by splitToggled; the comparison button is only enabled while this is true.
     */
    private boolean isSplit = false;
    /**
     * Only changes the progress message shown during search.
     */
    private boolean _isWhelk = false;
    
    /**
     * The panel starts empty: it takes the corpus currently selected in the model for the next
     * search, or shows a warning if none is selected.
     */
    public KwicPanel()
    {
        initComponents();
        setVisible(true);
        repaint();
        setName("KWIC...");
        
        defaultCorpus = GUISettingsManager.model.getCorpus(); // New search should use same corpus as other tabs
        if (defaultCorpus != null)
        {
            // The corpus label is filled before any search, so the user sees which corpus a new
            // search will use.
            corpus.setText(GUISettingsManager.model.getCorpus().getName());
        }
        else
        {
            GUIUtils.showNoCorpusWarning();
        }
        
        ttest.setEnabled(false); // Enabled later by enableDisableTTest
        ttest.setToolTipText("Comparison between two panels is not available.");
        // Hidden until addedPanel sees a WhelkPanel as the other half of the split.
        webstat.setVisible(false);
        
        website = new HTMLReader(); // Used for the comparison between two panels
    }
    
    /**
     * Builds an empty panel and then shows the given results at once; kwic must be non-null,
     * because displaySearchResults reads its corpus, term and hit list.
     */
    public KwicPanel(KWIC kwic)
    {
        this();
        displaySearchResults(kwic);
        
        setVisible(true);
        repaint();
    }
    
    public void setWhelk()
    {
        _isWhelk = true;
    }

    /**
     * initComponents sets this button's action command but registers no listener on it, so
     * whatever handles a click on it is attached through this getter.
     */
    public JButton getWebstatButton()
    {
        return webstat;
    }

    /**
     * Listeners are notified in registration order after each displaySearchResults, after a
     * context-width update is restored, and after each filter recount.
     */
    public void addResultListener(ResultListener listener)
    {
        resultListeners.add(listener);
    }
    
    public KWIC getKwic()
    {
        return kwic;
    }
    
    public GCTable getTable()
    {
        return table;
    }
    
    /**
     * Only stores the mode: it takes effect at the next computeKWIC and neither recomputes the
     * current results nor changes the dmEdit label.
     */
    public void setDisplayMode(Token.DM displayMode)
    {
        this.displayMode = displayMode;
    }

    /**
     * Creates the header labels and buttons and a placeholder table, then arranges them with
     * GroupLayout as one horizontal row of labels and edit buttons above the scrolling table. Each
     * edit button sends its action command to actionPerformed on this panel.
     */
    private void initComponents()
    {

        labelsPanel = new javax.swing.JPanel();
        tableSP = new javax.swing.JScrollPane();
        table = new KwicTable();
        labels = new javax.swing.JPanel();
        searchTermLabel = new javax.swing.JLabel();
        searchTerm = new javax.swing.JLabel();
        occurrencesLabel = new javax.swing.JLabel();
        occurrences = new javax.swing.JLabel();
        textsLabel = new javax.swing.JLabel();
        texts = new javax.swing.JLabel();
        corpus = new javax.swing.JLabel();
        window = new javax.swing.JLabel();
        windowEdit = new javax.swing.JButton();
        corpusEdit = new javax.swing.JButton();
        dmEdit = new javax.swing.JToggleButton();
        ttest = new javax.swing.JButton();
        webstat = new javax.swing.JButton();

        labelsPanel.setOpaque(false);

        // A model with no rows and no columns, so the panel shows an empty table until
        // displaySearchResults installs a KwicTable built from results.
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][]
            {

            },
            new String []
            {

            }
        ));
        table.setFillsViewportHeight(true);
        tableSP.setViewportView(table);

        // Heading labels keep the default font's style with bold added (style | BOLD) and are two
        // points larger; value labels are only enlarged.
        searchTermLabel.setFont(searchTermLabel.getFont().deriveFont(searchTermLabel.getFont().getStyle() | Font.BOLD, searchTermLabel.getFont().getSize()+2));
        searchTermLabel.setText("Search");

        searchTerm.setFont(searchTerm.getFont().deriveFont(searchTerm.getFont().getSize()+2f));
        // A maximum width of 20 lets GroupLayout squeeze the term label when the row is crowded;
        // the full term stays available in its tooltip.
        searchTerm.setMaximumSize(new java.awt.Dimension(20, 0));

        occurrencesLabel.setFont(occurrencesLabel.getFont().deriveFont(occurrencesLabel.getFont().getStyle() | Font.BOLD, occurrencesLabel.getFont().getSize()+2));
        occurrencesLabel.setText("Occurrences");
        // The tooltip explains the bracketed number that getHighlightedString adds after the
        // occurrence count.
        occurrencesLabel.setToolTipText("per 10k tokens");

        occurrences.setFont(occurrences.getFont().deriveFont(occurrences.getFont().getSize()+2f));
        occurrences.setToolTipText("per 10k tokens");

        textsLabel.setFont(textsLabel.getFont().deriveFont(textsLabel.getFont().getSize()+2f));
        textsLabel.setText("Texts");

        texts.setFont(texts.getFont().deriveFont(texts.getFont().getSize()+2f));

        corpus.setFont(corpus.getFont().deriveFont(corpus.getFont().getSize()+2f));

        window.setFont(window.getFont().deriveFont(window.getFont().getSize()+2f));

        windowEdit.setFont(windowEdit.getFont().deriveFont(windowEdit.getFont().getStyle() | Font.BOLD, windowEdit.getFont().getSize()+2));
        windowEdit.setText("▼ Context");
        // Action command strings set here are the keys that actionPerformed switches on.
        windowEdit.setActionCommand("edit-window");
        windowEdit.setBorderPainted(false);
        windowEdit.setContentAreaFilled(false);
        windowEdit.addActionListener(this);

        corpusEdit.setFont(corpusEdit.getFont().deriveFont(corpusEdit.getFont().getStyle() | Font.BOLD, corpusEdit.getFont().getSize()+2));
        corpusEdit.setText("▼ Corpus");
        corpusEdit.setActionCommand("edit-corpus");
        corpusEdit.setBorderPainted(false);
        corpusEdit.setContentAreaFilled(false);
        corpusEdit.addActionListener(this);

        dmEdit.setFont(dmEdit.getFont().deriveFont(dmEdit.getFont().getStyle() | Font.BOLD, dmEdit.getFont().getSize()+2));
        dmEdit.setText("▼ Display Text");
        dmEdit.setActionCommand("show-change-dm");
        dmEdit.setBorderPainted(false);
        dmEdit.setContentAreaFilled(false);
        dmEdit.addActionListener(this);

        ttest.setFont(ttest.getFont().deriveFont(ttest.getFont().getSize()+4f));
        ttest.setIcon(GUISettingsManager.getIcon("icons.compare")); // NOI18N
        ttest.setActionCommand("run-ttest");
        ttest.setBorderPainted(false);
        ttest.setContentAreaFilled(false);
        // The disabled icon is what the user sees whenever enableDisableTTest turns comparison
        // off, which the constructor does from the start.
        ttest.setDisabledIcon(GUISettingsManager.getIcon("icons.compare.disabled")); // NOI18N
        ttest.setPreferredSize(new java.awt.Dimension(16, 16));
        ttest.addActionListener(this);

        webstat.setFont(webstat.getFont().deriveFont(webstat.getFont().getSize()+4f));
        webstat.setIcon(GUISettingsManager.getIcon("icons.compare")); // NOI18N
        webstat.setActionCommand("webstat");
        webstat.setBorderPainted(false);
        webstat.setContentAreaFilled(false);
        webstat.setDisabledIcon(GUISettingsManager.getIcon("icons.compare.disabled")); // NOI18N
        webstat.setPreferredSize(new java.awt.Dimension(16, 16));

        javax.swing.GroupLayout labelsLayout = new javax.swing.GroupLayout(labels);
        labels.setLayout(labelsLayout);
        // Left to right: each heading is followed by its value, and the corpus and context labels
        // follow their edit buttons. The gap after dmEdit grows without limit, pushing webstat and
        // ttest to the right edge with no gap between them.
        labelsLayout.setHorizontalGroup(
            labelsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(labelsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(searchTermLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(searchTerm, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(occurrencesLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(occurrences, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(textsLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(texts, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(corpusEdit)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(corpus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(windowEdit)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(window, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dmEdit)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(webstat, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(ttest, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        // All components share one parallel group, so the header row is as tall as its tallest
        // component; the two edit buttons sit one pixel lower, and dmEdit is followed by a
        // one-pixel gap.
        labelsLayout.setVerticalGroup(
            labelsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(labelsLayout.createSequentialGroup()
                .addComponent(dmEdit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(1, 1, 1))
            .addComponent(window, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(occurrencesLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(searchTermLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(occurrences, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(textsLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(texts, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(ttest, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, labelsLayout.createSequentialGroup()
                .addGap(1, 1, 1)
                .addGroup(labelsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(windowEdit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(corpusEdit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            .addComponent(corpus, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(searchTerm, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(webstat, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // The label row sits at its preferred height on top, and the table's scroll pane takes all
        // remaining height, preferring 231 pixels.
        javax.swing.GroupLayout labelsPanelLayout = new javax.swing.GroupLayout(labelsPanel);
        labelsPanel.setLayout(labelsPanelLayout);
        labelsPanelLayout.setHorizontalGroup(
            labelsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(labelsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tableSP)
                .addGap(12, 12, 12))
            .addComponent(labels, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        labelsPanelLayout.setVerticalGroup(
            labelsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(labelsPanelLayout.createSequentialGroup()
                .addComponent(labels, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(tableSP, javax.swing.GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
                .addContainerGap())
        );

        // The outer layout makes labelsPanel fill this panel in both directions.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(labelsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(labelsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }

    /**
     * Installs a new KwicTable built from the results, so the old table's filters, sort order and
     * selection are lost; callers that need to keep them, as updateKwicWindow does, save them
     * first and reapply them afterwards.
     */
    public void displaySearchResults(KWIC kwic) {
        tableView = true;
        this.kwic = kwic;
        
        // The scroll pane now shows the new table, and the mouse listeners are attached again
        // because they were registered on the old table and header.
        table = new KwicTable(kwic);
        tableSP.setViewportView(table);
        
        // The new table's view mode is flipped once right after creation; updateKwicWindow
        // compares the mode before and after this call to restore the user's view.
        table.toggleView();
        table.getTableHeader().addMouseListener(this);
        table.addMouseListener(this);
        
        // A new list is assigned rather than the old one cleared, so a list shared with another
        // panel through copyFilters keeps its filters.
        filters = new ArrayList<>();

        corpus.setText(this.kwic.getCorpus().getName());
        // Only the left span is shown. A recompute from updateKwicWindow uses the same width on
        // both sides, but results built elsewhere can have different widths.
        window.setText(INTEGER_FORMAT.format(kwic.getLeft()));
        int occ = this.kwic.getKWIC().size();
        // The count is passed as both value and total, so no "/total" part and no highlight is
        // added; for example 120 hits give "<html>120 (rate)</html>".
        occurrences.setText(getHighlightedString(occ, occ, false, true));
        int textsTotal = this.kwic.getCorpus().fileCount();
        int textsFound = countFilesInTable();
        // The text label shows only the total when every file of the corpus has a hit, and
        // otherwise "found/total", so 12 files out of 40 gives "12/40".
        if (textsFound == textsTotal)
        {
            texts.setText(INTEGER_FORMAT.format(textsTotal));
        }
        else
        {
            texts.setText(INTEGER_FORMAT.format(textsFound) + "/" + INTEGER_FORMAT.format(textsTotal));
        }

        String longText = kwic.getTerm().toString();
        // The label gets the shortened term and the tooltip keeps the full one.
        String shortText = GraphCollUI.maxLenghtString(longText);
        searchTerm.setText(shortText);
        searchTerm.setToolTipText(longText);
        setName("KWIC: " + kwic.getType());
        
        notifyResultsListeners();
    }
    
    private void notifyResultsListeners()
    {
        for (ResultListener listener : resultListeners)
        {
            listener.updateResults(kwic);
        }
    }
    
    /**
     * Delegates to the table, which sizes its columns around the node column.
     */
    public void resizeColumns()
    {
        table.resizeColumnsAroundNode();
    }
    
    /**
     * Column sizes depend on the visible layout, so they are recalculated whenever the panel is
     * shown, including the setVisible(true) call made by the constructor.
     */
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if (visible)
        {
            resizeColumns();
        }
    }
    
    /**
     * Recomputes the current term on the same corpus with windowSize tokens on both sides. A
     * request made while any job holds the updater slot is dropped rather than queued. In done(),
     * the view mode, filter list, selected rows and sort keys are saved before
     * displaySearchResults discards them and are applied to the new table afterwards.
     */
    protected void updateKwicWindow(int windowSize)
    {
        if (updater != null)
        {
            return; // Ignore if updater is still running
        }
        
        updater = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception
            {
                // Left and right widths are both set to windowSize, so an asymmetric window
                // becomes symmetric after any change from the Context popup.
                KWIC newKwic = new KWIC(kwic.getTerm(), kwic.getCorpus(), windowSize, windowSize);
                
                newKwic.computeKWIC(GUIUtils.status, displayMode);
                return newKwic;
            }

            @Override
            protected void done()
            {
                super.done();
                // The slot is freed before any early return, so a cancelled or failed job never
                // leaves later updates blocked.
                updater = null;
                // A filter update cancels this job, and runs done() inside its cancel call.
                if (isCancelled()) return;
                KWIC newKwic;
                try
                {
                    // get() rethrows any exception from computeKWIC as an ExecutionException; the
                    // trace is printed and the table keeps the old results.
                    newKwic = (KWIC) get();
                }
                catch (InterruptedException | ExecutionException e)
                {
                    e.printStackTrace();
                    return;
                }

                boolean oldView = table.getViewMode();
                // Keeps a reference to the current filter list, because displaySearchResults
                // replaces the field with an empty list.
                ArrayList<FilterType> filter = getFilters();
                table.getSelectionModel();
                ArrayList<String> selectedIndexes = new ArrayList<>();
                // Selected rows are remembered by the value in their first column rather than by
                // row number, because the rebuilt table may hold and order its rows differently.
                for (int index : table.getSelectedRows())
                {
                    selectedIndexes.add(table.getValueAt(index,0).toString());
                }
                
                List<? extends RowSorter.SortKey> sortKeys = table.getRowSorter().getSortKeys();

                displaySearchResults(newKwic);
                
                boolean currentView = table.getViewMode();
                // The new table has already been toggled once in displaySearchResults; if that
                // left it in a different mode from the old table, toggling again brings back the
                // mode the user had.
                if (oldView != currentView)
                {
                    toggleTableView();
                }
                
                // Putting the saved filters back and calling updateFilterUI starts a separate
                // background job that re-filters the new table and recounts the labels.
                filters = filter;
                updateFilterUI();
                
                // Restore sort keys
                table.getRowSorter().setSortKeys(sortKeys);
                // The saved sort keys are reapplied to the new table's row sorter and a sort is
                // run before the selection is restored, so the selection lands on rows in their
                // final order.
                table.sort();
                
                // Restore selection
                for (int row = 0; row < table.getRowCount(); row++)
                {
                    // Each row whose first-column value was among the saved values is added to the
                    // selection again.
                    if (selectedIndexes.contains(table.getValueAt(row, 0)))
                    {
                        table.getSelectionModel().addSelectionInterval(row, row);
                    }
                }
                
                // Listeners are told after the view mode, filters, sort and selection have been
                // put back.
                notifyResultsListeners();
            }
        };
        updater.execute();
    }
    
    /**
     * Empties the list in place, so a panel that shares it through copyFilters loses its filters
     * as well, then reapplies the now-empty filter set.
     */
    @Override
    public void clearFilters()
    {
        filters.clear();
        updateFilterUI();
    }

    /**
     * Unlike the other background updates, this one always runs: it cancels any job in the updater
     * slot (a cancelled context-width job's done() then returns early) and starts its own. It
     * applies the filters to the table, waits for any running sort, then rewrites the occurrence
     * and text labels from the rows that remain and notifies listeners.
     */
    @Override
    public void updateFilterUI()
    {
        if (updater != null)
        {
            // Passing true lets the cancel interrupt the running job, which also ends the sleep
            // loop of an earlier filter job.
            updater.cancel(true);
            updater = null;
        }
        
        updater = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception
            {
                table.setFilter(filters);

                // Wait for a running sort to finish before updating the counts
                Object sort = table.getRowSorter();
                // Only a KwicTableSorter exposes its sort thread. Polling every 100 ms until that
                // thread is done makes sure the row counts below are read after the sort has
                // finished, and an interrupt simply ends the wait.
                if (sort instanceof KwicTableSorter)
                {
                    KwicTableSorter s = (KwicTableSorter) sort;
                    SwingWorker thread = s.getSortThread();
                    if (thread != null)
                    {
                        try
                        {
                            while (!thread.isDone()) {
                                Thread.sleep(100);
                            }
                        }
                        catch (InterruptedException e) {
                        }
                    }
                }

                // Set "i of i" occurrences
                if (!filters.isEmpty()) {
                    // With filters, the visible row count is highlighted against the full hit
                    // count, so 30 rows left out of 120 hits shows as "30/120" in the highlight
                    // colour, followed by the rate for the 30.
                    int occ = table.getRowCount();
                    int occOutOf = kwic.getKWIC().size();
                    String occText = getHighlightedString(occ, occOutOf, true, true);
                    occurrences.setText(occText);
                }
                else {
                    // Without filters, the full hit count is shown without highlight or a "/total"
                    // part.
                    int occ = kwic.getKWIC().size();
                    String occText = getHighlightedString(occ, occ, false, true);
                    occurrences.setText(occText);
                }

                // Set "i of i" texts

                if (!filters.isEmpty())
                {
                    // Files are counted among the rows still visible and compared with the number
                    // of files in the corpus; no rate is added for texts.
                    int textNo = countFilesInTable();
                    int textNoOutOf = kwic.getCorpus().getFiles().length;
                    String textsText = getHighlightedString(textNo, textNoOutOf, true, false);
                    texts.setText(textsText);
                }
                else
                {
                    // The unfiltered text label still uses countFilesInTable, so it shows
                    // "found/total" whenever some files have no hits.
                    texts.setText(getHighlightedString(countFilesInTable(), kwic.getCorpus().getFiles().length, false, false));
                }
                
                notifyResultsListeners();
                return null;
            }

            @Override
            protected void done()
            {
                // Frees the slot so later width or display-mode updates are no longer ignored.
                updater = null;
            }
        };
        updater.execute();
    }
    
    /**
     * Counts distinct values in the file-name column over the rows the table currently reports, so
     * rows hidden by filters are left out and several hits in one file count once; for example
     * rows from a.txt, a.txt and b.txt give 2.
     */
    private int countFilesInTable()
    {
        int tableColumn = 1; // File name column
        Set<String> files = new HashSet<>();
        for (int i = 0; i < table.getRowCount(); i++)
        {
            files.add(table.getValueAt(i, tableColumn).toString());
        }
        return files.size();
    }
    
    /**
     * Builds HTML label text: the value, highlighted if asked, then "/total" only when the total
     * differs, then optionally a rate per 10,000 corpus tokens in brackets. For example, 30 hits
     * in a corpus of 200,000 tokens give 30 / 200000 × 10000 = 1.5.
     */
    private String getHighlightedString(int val, int valOutOf, boolean highlight, boolean includeRelativeFrequency)
    {
        // getRGB returns an ARGB int; for an opaque colour its hex string has eight digits with
        // the alpha pair first, so dropping two characters leaves the RRGGBB form that the font
        // tag needs.
        String colour = Integer.toHexString(KwicTable.HIGHLIGHT.getRGB()).substring(2);
        String htmlPrefix = "<html>";
        String highlightPrefix = "<font color=\"#" + colour + "\">";
        String highlightSuffix = "</font>";
        String htmlSuffix = "</html>";
        
        String fVal = INTEGER_FORMAT.format(val);
        String fValOutOf = INTEGER_FORMAT.format(valOutOf);
        
        // Set i
        String output = htmlPrefix;
        if (highlight)
        {
            output += highlightPrefix + fVal + highlightSuffix;
        }
        else
        {
            output += fVal;
        }
        
        // Add "of j"
        if (valOutOf != val)
        {
            // The total itself is never highlighted, only the value before it.
            output += "/" + fValOutOf;
        }
        
        // Add relative frequency (per 10k tokens)
        if (includeRelativeFrequency)
        {
            // Float arithmetic keeps the fraction before scaling; the denominator is the corpus
            // token total from totals.n(), not the number of hits.
            float total = (float) kwic.getCorpus().totals.n();
            float norm = ((float) val/total) * 10000;
            String relFreq = GUIUtils.formatDouble(norm);
            if (highlight)
            {
                output += " (" + highlightPrefix + relFreq + highlightSuffix + ")";
            }
            else
            {
                output += " (" + relFreq + ")";
            }
        }
        
        // And close
        output += htmlSuffix;
        
        return output;
    }
    
    /**
     * Ignores a filter whose column is empty or whose value is blank after trimming. The filter is
     * only added to the list and the filter panel is refreshed; the table is not re-filtered until
     * updateFilterUI runs, for example when the filter panel is closed with "hide-filter".
     */
    @Override
    public void addFilterToList(String column, String value, boolean caseSensitive, boolean useWholeWords, boolean isAndOr, boolean isNegation)
    {
        if (column.isEmpty() || value.trim().isEmpty())
        {
            return; // Ignore filters without data
        }
        
        FilterType filter = new FilterType(column, value, caseSensitive, useWholeWords);
        filter.isAndOr(isAndOr);
        filter.isNegation(isNegation);
        
        filters.add(filter);

        refreshFilterList();
    }
    
    /**
     * No check is made here, so empty or repeated filters are added as given; like the other
     * overload, it does not re-filter the table.
     */
    @Override
    public void addFilterToList(FilterType filter)
    {
        filters.add(filter);
        refreshFilterList();
    }
    
    @Override
    public ArrayList<FilterType> getFilters()
    {
        return filters;
    }
    
    /**
     * Takes the other panel's list object itself, so later in-place edits made by either panel
     * affect both, and applies it to this table.
     */
    public void copyFilters(KwicPanel otherKwic)
    {
        filters = otherKwic.getFilters();
        updateFilterUI();
    }
    
    /**
     * Removes every list element that equals one in removeList, then refreshes the filter panel
     * without re-filtering the table.
     */
    public void removeFilterFromList(List<FilterType> removeList)
    {
        filters.removeAll(removeList);
        
        refreshFilterList();
    }
    
    /**
     * Stores the given list object as it is and applies it straight away.
     */
    public void setFilterList(ArrayList<FilterType> filters)
    {
        this.filters = filters;
        updateFilterUI();
    }
    
    public void refreshFilterList()
    {
        if (filterPanel != null)
        {
            filterPanel.refreshFilterList(filters);
        }
    }

    public void toggleRandomSample()
    {
        table.toggleRandomSubset();
    }

    private void toggleTableView()
    {
        table.toggleView();
    }

    /**
     * Dispatches on the action command string. The "edit-..." and "show-..." commands open or
     * close a popup; the popup then fires the matching "change-..." command, whose case reads its
     * panel from the stored dialog, so those cases rely on the popup having been opened by this
     * panel. Unknown commands are only logged.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Log.debug("kwic", "Action performed: " + e);
        switch (e.getActionCommand())
        {
            case "hide-filter":
                // Closing with "hide-filter" applies the list, while "cancel-filter" only closes.
                // Additions and removals already made in the list stay either way, and the table
                // is simply not re-filtered until the next updateFilterUI.
                hideFilterPanel();
                updateFilterUI();
                break;

            case "cancel-filter":
                hideFilterPanel();
                break;

            case "add-filter":
                // filterPanel is set only while the filter panel is showing, which is when it can
                // send this command.
                ArrayList<FilterType> newFilters = filterPanel.getNewFilterValues();
                for (FilterType newFilter : newFilters)
                {
                    addFilterToList(newFilter);
                }
                break;

            case "remove-filter":
                removeFilterFromList(filterPanel.getRemoveFilterValues());
                break;
            
            case "edit-window":
                // A disposed dialog is no longer displayable, so a press while the popup is open
                // closes it and the next press opens a new one.
                if (windowPopup != null && windowPopup.isDisplayable())
                {
                    windowPopup.dispose();
                }
                else
                {
                    Point loc = GUIUtils.getLocationRelativeTo(windowEdit);
                    // Without results the popup starts at 5; otherwise it starts at the current
                    // left span.
                    int windowSize = getKwic() == null ? 5 : getKwic().getLeft();
                    WindowPopup windowFrame = new WindowPopup(windowSize,this);
                    if (getCorpus() != null && getCorpus().isRestrictedAccess())
                    {
                        windowFrame.setMax(RESTRICTED_MAX_CONTEXT);
                    }
                    // The returned dialog is kept so that "change-window-size" can read the chosen
                    // value from it and dispose it.
                    windowPopup = GUIUtils.showCustomPopup("Context", windowFrame, loc);
                }
                break;
            
            case "change-window-size":
                WindowPopup windowPanel = (WindowPopup) windowPopup.getContentPane().getComponent(0);
                int newSize = windowPanel.getWindowSize();
                updateKwicWindow(newSize);
                // The label is set to the new width at once, while the results are recomputed in
                // the background.
                window.setText(INTEGER_FORMAT.format(newSize));
                windowPopup.dispose();
                break;
            
            case "edit-corpus":
                if (corpusPopup != null && corpusPopup.isDisplayable())
                {
                    corpusPopup.dispose();
                }
                else
                {
                    Point loc = GUIUtils.getLocationRelativeTo(corpusEdit);
                    corpusPopup = GUIUtils.showCustomPopup("Corpus", new CorpusSelectPopup(this), loc);
                }
                break;
            
            case "change-corpus":
                CorpusSelectPopup popup = (CorpusSelectPopup) corpusPopup.getContentPane().getComponent(0);
                Corpus selected = popup.getCorpus();
                // The choice becomes the model's active corpus as well as this panel's default.
                // The old results are dropped, so getCorpus returns the new corpus and the next
                // search uses it, while the term and count labels keep their old text until then.
                GUISettingsManager.model.setActiveCorpus(selected);
                defaultCorpus = selected;
                corpus.setText(selected.getName());
                table.clear();
                kwic = null;
                corpusPopup.dispose();
                break;
            
            case "set-random":
                RandomisePopup randomPanel = (RandomisePopup) randomPopup.getContentPane().getComponent(0);
                boolean isRandom = randomPanel.getRandomised();
                table.setIsRandom(isRandom);
                randomPopup.dispose();
                break;
            
            case "show-change-dm":
                if (dmPopup != null && dmPopup.isDisplayable())
                {
                    dmPopup.dispose();
                }
                else
                {
                    // The popup is given the panel's current corpus and this panel, which receives
                    // its "change-dm" command.
                    DMPopup dm = new DMPopup(getCorpus(), this);
                    Point loc = GUIUtils.getLocationRelativeTo(dmEdit);
                    dmPopup = GUIUtils.showCustomPopup("Change display", dm, loc);
                }
                break;
            
            case "change-dm":
                DMPopup dmPanel = (DMPopup) dmPopup.getContentPane().getComponent(0);
                displayMode = dmPanel.getDisplayMode();
                // The button text shows the chosen mode, for example "▼ " followed by the mode's
                // name.
                dmEdit.setText("▼ " + displayMode.toString());
                updateDisplayMode();
                dmPopup.dispose();
                break;
            
            case "run-ttest":
                runTtest();
                break;

            default:
                Log.error("KWIC panel", "Unrecognised action command");
        }
    }
    
    /**
     * Recomputes the existing results in place with the new display mode and shows them again,
     * which resets the filters through displaySearchResults. With no results it only finishes, and
     * the mode is used by the next search. The request is dropped while another job holds the
     * slot.
     */
    private void updateDisplayMode()
    {
        if (updater != null)
        {
            return; // Ignore if updater is still running
        }
        updater = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception
            {
                if (kwic != null)
                {
                    kwic.computeKWIC(GUIUtils.status, displayMode);
                    displaySearchResults(kwic);
                }
                return null;
            }

            @Override
            protected void done() {
                super.done();
                updater = null;
            }
        };
        updater.execute();
    }
    
    public void hideFilterPanel()
    {
        // tableView being true means the table is already showing.
        if (tableView)
        {
            return; // Already hidden, don't need to do anything more.
        }
        filterPanel = null;
        // The viewport is emptied and refilled with the components saved by showFilterPanel,
        // normally the table itself.
        tableSP.getViewport().removeAll();
        for (Component each:hiddenPanel)
        {
            tableSP.getViewport().add(each);
        }
        repaint();
        tableView=!tableView;
    }
    
    public void showFilterPanel()
    {
        if (!tableView)
        {
            return; // Already visible
        }
        // The viewport's current components, normally the table, are saved so hideFilterPanel can
        // put them back; the FilterPanel is given the table, the live filter list and this panel
        // as its listener.
        hiddenPanel = tableSP.getViewport().getComponents();
        tableSP.getViewport().removeAll();
        filterPanel = new FilterPanel(table, filters, this);
        tableSP.getViewport().add(filterPanel);
        repaint();

        tableView = !tableView;
    }

    /**
     * With no folder and no callback, this takes the export path that is given this panel instead
     * of a target folder.
     */
    @Override
    public void save()
    {
        save(null, null);
    }
    
    @Override
    public void save(File folder, SaveCallback callback)
    {
        // The pattern removes each comma and each tag, matched non-greedily from "<" to the next
        // ">", so "<html>1,200 (1.5)</html>" becomes "1200 (1.5)".
        String html = "[,]|(<.*?>)"; // Strips commas and HTML tags
        ArrayList<String> settings = new ArrayList<>();
        settings.add("Corpus: " + corpus.getText());
        settings.add("Search Term: " + searchTerm.getText());
        settings.add("Occurrences: " + occurrences.getText().replaceAll(html, ""));
        settings.add("Texts: " + texts.getText().replaceAll(html, ""));
        // Only a marker line is written when filters are active; the individual filters are not
        // listed in the export.
        if (!filters.isEmpty())
        {
            settings.add("Filter applied");
        }
        if (folder == null)
        {
            GUIUtils.exportTableAsCSV(table, this, settings);
        }
        else
        {
            GUIUtils.exportTableAsCSV(folder, table, settings);
        }
        // The callback runs after the export call returns, whichever path was taken.
        if (callback != null)
        {
            callback.saveComplete();
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {}

    @Override
    public void removeUpdate(DocumentEvent e) {
        // Any removal or insertion in a document this panel listens to re-applies the filters and
        // recounts the labels.
        updateFilterUI();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateFilterUI();
    }

    /**
     * Registered on both the table header and the body. Right-click on the header opens the filter
     * panel; right-click in the body opens a filter popup for that column, pre-filled from its
     * first existing filter. A left click on the "Index" header switches between normal and random
     * order.
     */
    @Override
    public void mouseClicked(MouseEvent e) {

        // First, get the coordinates as seen by the user
        Point inHeaderCoord = new Point(e.getLocationOnScreen());
        // The screen location is converted into header and table coordinates, so a click is placed
        // correctly whichever of the two components sent it.
        Point inTableCoord = new Point(e.getLocationOnScreen());
        SwingUtilities.convertPointFromScreen(inHeaderCoord, table.getTableHeader());
        SwingUtilities.convertPointFromScreen(inTableCoord, table);

        // The header and table share one column model, so an x position from either component maps
        // to the same column.
        int colNumber = table.getTableHeader().columnAtPoint(e.getPoint());
        String colName = table.getColumnName(colNumber);

        int headerHight = tableSP.getColumnHeader().getHeight();

        // A click in the body converts to a header y beyond the header's height, so it is treated
        // as a body click.
        boolean inHead = inHeaderCoord.getY() <= headerHight;
        boolean inBody = !inHead;

        if (GUIUtils.isRightClick(e))
        {
            if (inHead)
            {
                showFilterPanel();
            }
            else if (inBody)
            {
                // The popup is given this panel, through which it can add a filter back for the
                // column.
                FilterPopup filterPopup = new FilterPopup(colName, this);
                GUIUtils.showCustomPopup("Filter: " + colName, filterPopup);

                boolean found = false;
                ArrayList<FilterType> toRemove = new ArrayList<>();
                for (FilterType each : filters)
                {
                    // Only the first filter on the clicked column fills the popup and is removed;
                    // later filters on the same column stay in the list.
                    if (!found && each.getColumn().equals(colName))
                    {
                        filterPopup.setFilterText(each.getValue(), each.isNegation());
                        toRemove.add(each);
                        found = true;
                    }
                }
                // The pre-filled filter is removed now, so the column loses it unless the popup
                // adds one back.
                filters.removeAll(toRemove);
            }
        }
        else if (SwingUtilities.isLeftMouseButton(e)
        && e.getClickCount() == 2
        && colName.equals("Index") && inHead) {
            // A double-click first arrives as a single click, which turns random order off and
            // sorts, and then with a count of 2, which turns random order on and sorts again.
            table.setIsRandom(true);
            table.sort();
        }
        else if (SwingUtilities.isLeftMouseButton(e) &&
        colName.equals("Index") && inHead) {
            table.setIsRandom(false);
            table.sort();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    /**
     * Passing null makes fullScreen put a new, empty KwicPanel in the bottom half.
     */
    public void fullScreen()
    {
        fullScreen((KwicPanel) null);
    }
    
    /**
     * The bottom half gets a second panel on the same results, and the given filters are applied
     * to it after the split tab is built.
     */
    public void fullScreen(ArrayList<FilterType> filter)
    {
        KWIC bottomKwic = getKwic();
        KwicPanel bottom = new KwicPanel(bottomKwic);
        fullScreen(bottom);
        bottom.setFilterList(filter);
    }
    
    /**
     * Shows these results as the top half of a new split tab and disposes the dialog holding this
     * panel, which therefore has to be a JDialog or the cast throws. If either side of the window
     * is narrower than DEFAULT_SPAN, the top results are recomputed on the calling thread with
     * that side widened, so left 3 and right 7 becomes left 5 and right 7.
     */
    public void fullScreen(KwicPanel bottom)
    {
        boolean spanSet = false;
        int left = kwic.getLeft();
        int leftSpan = -1;
        if (left < DEFAULT_SPAN)
        {
            leftSpan = left;
            left = DEFAULT_SPAN;
            spanSet = true;
        }

        int right = kwic.getRight();
        int rightSpan = -1;
        if (right < DEFAULT_SPAN)
        {
            rightSpan = right;
            right = DEFAULT_SPAN;
            spanSet = true;
        }

        // Get parent window
        JDialog win = (JDialog) SwingUtilities.getWindowAncestor(this);

        KWIC topKwic = getKwic();
        if (spanSet)
        {
            // The recomputed results keep the corpus and display mode, with the widened window on
            // each side.
            topKwic = new KWIC(new SearchTerm(topKwic.getType()), topKwic.getCorpus(), left, right);
            topKwic.computeKWIC(GUIUtils.status, displayMode);
        }
        // The top panel takes this panel's tab name and filters.
        KwicPanel top = new KwicPanel(topKwic);
        top.setName(getName());
        top.copyFilters(this); // Triggers updateFilterUI

        SplitTab tab = null;
        if (bottom == null)
        {
            // Create new tab
            new SplitTab(GUIUtils.tabPane, "KWIC", top, new KwicPanel());
        }
        else
        {
            tab = new SplitTab(GUIUtils.tabPane, "KWIC", top, bottom);
            bottom.setName(getName());
        }

        // The dialog is disposed only after the split tab has been built from its contents.
        win.dispose();

        // Column sizing is deferred until after the split panel is shown, through NewKwicResizer.
        resizeColumns(tab, top, bottom);
    }
    
    public void resizeColumns(SplitTab tab, JPanel top, JPanel bottom)
    {
        // Resize needs to wait until current event dispatcher queue and GUI layout is complete (needs to be defered)
        NewKwicResizer delay = new NewKwicResizer(tab, top, bottom);
        delay.execute();
    }
    
    /**
     * Does nothing unless the other half of the split is also a KwicPanel. Whelk builds per-file
     * frequency tables from each panel's current table, both are posted with the corpus names and
     * terms, and the returned HTML is shown in a popup.
     */
    protected void runTtest()
    {
        KwicPanel otherKwic = getOtherKwicPanel();
        if (otherKwic != null)
        {
            KWIC thisResults = getKwic();
            KWIC otherResults = otherKwic.getKwic();
            Whelk whelk = new Whelk(GUIUtils.status);
            DefaultTableModel thisWhelk = whelk.fileFrequencies(thisResults.getCorpus(), getTable());
            DefaultTableModel otherWhelk = whelk.fileFrequencies(otherResults.getCorpus(), otherKwic.getTable());
            // This compares object identity, so it is true only when both panels use the same
            // Corpus object.
            boolean sameCorpus = thisResults.getCorpus() == otherResults.getCorpus();
            
            String html = website.postTtestData(thisWhelk, otherWhelk, sameCorpus, thisResults.getCorpus().getName(), otherResults.getCorpus().getName(), thisResults.getTerm(), otherResults.getTerm());
            HTMLPopup htmlPopup = new HTMLPopup(html);
            GUIUtils.showCustomPopup("Statistical analysis results", htmlPopup, null);
        }
    }

    /**
     * Component fields created in initComponents; table is replaced by each displaySearchResults
     * call, so code keeping a reference to it sees an outdated table.
     */
    private javax.swing.JPanel labels;
    private javax.swing.JPanel labelsPanel;
    private javax.swing.JLabel occurrences;
    private javax.swing.JLabel occurrencesLabel;
    private javax.swing.JLabel searchTerm;
    private javax.swing.JLabel searchTermLabel;
    private KwicTable table;
    private javax.swing.JScrollPane tableSP;
    private javax.swing.JLabel texts;
    private javax.swing.JLabel textsLabel;
    private javax.swing.JLabel corpus;
    private javax.swing.JButton corpusEdit;
    private javax.swing.JLabel window;
    private javax.swing.JButton windowEdit;
    private javax.swing.JToggleButton dmEdit;
    private javax.swing.JButton ttest;
    private javax.swing.JButton webstat;

    /**
     * Runs a new search with the current window widths, or 7 on each side when there are no
     * results yet, on the panel's default corpus or, failing that, the model's. The term label and
     * tab name change at once, and the work runs on its own SwingWorker outside the updater slot,
     * so it neither waits for nor cancels the other jobs.
     */
    @Override
    public void search(SearchTerm searchTerm, SearchCallback listener)
    {
            KWIC k = getKwic();
            int left = k == null ? 7 : k.getLeft();
            int right = k == null ? 7 : k.getRight();
            Corpus c = defaultCorpus == null ? GUISettingsManager.model.getCorpus() : defaultCorpus;
            KWIC newKwic = new KWIC(searchTerm, c, left, right);

            String longText = searchTerm.toString();
            String shortText = GraphCollUI.maxLenghtString(longText);
            this.searchTerm.setText(shortText);
            this.searchTerm.setToolTipText(longText);
            setName("KWIC: " + searchTerm);

            // The progress dialog is attached to the new KWIC and shown through setVisibleDelayed
            // with a message chosen by setWhelk.
            ProgressDialog progressDialog = new ProgressDialogExt(ObteroBox.getGlobalUI(), "Working...");
            newKwic.setProgressDialog(progressDialog);
            progressDialog.setVisibleDelayed(_isWhelk ? "Finding distribution..." : "Searching corpus...", 2000);

            SwingWorker search = new SwingWorker()
            {
                @Override
                protected Object doInBackground() throws Exception
                {
                    newKwic.computeKWIC(GUIUtils.status, displayMode);
                    return null;
                }

                @Override
                protected void done()
                {
                    try
                    {
                        System.out.println("Done");
                        // If the user cancelled through the progress dialog, the table is emptied,
                        // the status bar is reset and the results are thrown away; the search
                        // listener is not called.
                        if (progressDialog.isCanceled())
                        {
                            if (table != null)
                            {
                                table.clear(); // Set to a clean table, just in case cancelled on an existing search (if new search this has no impact)
                            }
                            progressDialog.dispose();
                            GUIUtils.status.showProgress(false);
                            GUIUtils.status.setMessage("KWIC cancelled");
                            return;
                        }
                        // get() rethrows any failure from computeKWIC as an ExecutionException,
                        // which is caught below and shown in an error dialog instead of displaying
                        // results.
                        progressDialog.dispose();
                        get();
                        super.done();
                        displaySearchResults(newKwic);
                        // Both panels recheck the comparison button, because this search may be
                        // what gives both of them results.
                        enableDisableTTest();
                        KwicPanel other = getOtherKwicPanel();
                        if (other != null)
                        {
                            other.enableDisableTTest();
                        }
                        if (listener != null)
                        {
                            listener.searchComplete();
                        }
                    }
                    catch (ExecutionException e)
                    {
                        e.getCause().printStackTrace();
                        String msg = String.format("Unexpected problem: %s", e.getCause().toString());
                        JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    catch (InterruptedException ex)
                    {
                        //Cancelled
                        ex.printStackTrace();
                    }
                }
            };
            search.execute();
    }

    @Override
    public Corpus getCorpus() {
        // Before the first search, or after a corpus change, the corpus chosen for the next search
        // is returned.
        if (kwic == null)
        {
            return defaultCorpus;
        }
        return kwic.getCorpus();
    }

    @Override
    public boolean supportsAdvancedSearches() {
        return true;
    }

    @Override
    public void splitToggled(boolean isShow) {
        // Opening or closing the split changes one of the conditions for enabling comparison.
        isSplit = isShow;
        enableDisableTTest();
    }
    
    /**
     * Enables comparison only when the split is showing, the connection test passes, the other
     * half is a KwicPanel and both panels have results. The connection is tested on every call.
     * The tooltip mentions the missing connection only when that is the sole condition that fails.
     */
    public void enableDisableTTest()
    {
        boolean online = website.testConnection(false);
        boolean notWhelk = true;
        boolean bothHaveResults = false;
        KwicPanel otherKwic = getOtherKwicPanel();
        if (otherKwic != null)
        {
            KWIC a = getKwic();
            KWIC b = otherKwic.getKwic();
            bothHaveResults = a != null && a.getKWIC() != null && b != null && otherKwic.getKwic().getKWIC() != null;
        }
        else
        {
            // With no KwicPanel in the other half, for example when it is a WhelkPanel, comparison
            // stays disabled.
            notWhelk = false;
        }
        if (isSplit && online && notWhelk && bothHaveResults)
        {
            ttest.setEnabled(true);
            ttest.setToolTipText("Compare results in two panels.");
        }
        else
        {
            ttest.setEnabled(false);
            ttest.setToolTipText("Comparison between two panels is not available"
                    + ((!online && isSplit && notWhelk && bothHaveResults) ? " (no internet connection)." : "."));
        }
    }
    
    private KwicPanel getOtherKwicPanel()
    {
        // The panel is assumed to sit two levels inside a SplitPanel; any other parent makes this
        // cast throw.
        SplitPanel parent = (SplitPanel) getParent().getParent(); // getParent().getParent() is a split panel
        JPanel top = parent.getTop();
        JPanel bottom = parent.getBottom();
        KwicPanel otherKwic = null;
        if (bottom instanceof KwicPanel && top instanceof KwicPanel) // In case of KWIC and WhelkPanel, cannot do comparisons
        {
            // Returns whichever half is not this panel; if either half is not a KwicPanel, null is
            // returned.
            otherKwic = (KwicPanel) ((top == this) ? bottom : top);
        }
        return otherKwic;
    }

    @Override
    public void addedPanel(JPanel panel) {
        // Next to a WhelkPanel the two-panel comparison button is hidden and the webstat button is
        // shown instead.
        if (panel != this && panel instanceof WhelkPanel)
        {
            ttest.setVisible(false);
            webstat.setVisible(true);
        }
    }

    /**
     * Opens the split panel on a worker thread, then resizes both panels' columns in done(), which
     * Swing runs on the event thread after the background step ends. This lets the resize happen
     * once the split panel is showing, instead of during the call that built it.
     */
    private class NewKwicResizer extends SwingWorker<Void, Void>
    {
        SplitTab split = null;
        JPanel top = null;
        JPanel bottom = null;

        public NewKwicResizer(SplitTab split, JPanel top, JPanel bottom)
        {
            this.split = split;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        protected void done()
        {
            super.done();
            // Either half may be missing or not a KwicPanel, so each is checked before resizing.
            if (bottom != null && bottom instanceof KwicPanel)
            {
                ((KwicPanel) bottom).resizeColumns();
            }
            if (top != null && top instanceof KwicPanel)
            {
                ((KwicPanel) top).resizeColumns();
            }
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            if (split != null)
            {
                // With no split tab, as when fullScreen builds its own empty bottom panel, nothing
                // is shown here and only the resizing in done() takes place.
                split.getSplitPanel().toggleShowHide(true);
            }
            return null;
        }
    }
}
