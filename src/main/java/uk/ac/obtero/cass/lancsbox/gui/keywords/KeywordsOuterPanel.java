package uk.ac.obtero.cass.lancsbox.gui.keywords;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.ParentActionListener;
import uk.ac.obtero.cass.lancsbox.gui.SplitPanel;
import uk.ac.obtero.cass.lancsbox.gui.TabPanel;
import uk.ac.obtero.cass.lancsbox.gui.opengl.GCCanvasPanel;
import uk.ac.obtero.cass.lancsbox.gui.opengl.List;
import uk.ac.obtero.cass.lancsbox.gui.table.DisplayedRowsChangeListener;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;

/**
 * Implements a tab panel to show information about keywords. The panel allows 
 * comparison of a corpus in each of its panels or can be combined to show a 
 * joint list of keywords. 
 * 
 * This frame is also responsible for the display of an optional 3D graphic 
 * which can be viewed beside the table.
 */
public class KeywordsOuterPanel extends TabPanel implements ParentActionListener, 
        DisplayedRowsChangeListener {
    /**
     * Shown whenever a merge is refused, including when only the grams differ.
     */
    protected static final String DIFFERENT_UNITS_WARNING = "Different units are used in the top and bottom panels. The units cannot be compared.";
    // default unit used for the frequency lists
    protected static final Corpus.FL DEFAULT_FL = Corpus.FL.TOKEN;
    /**
     * A value of 1 locks the divider between the tables and the 3D view.
     */
    protected static final int LOCK_SLIDE = GUISettingsManager.getInt("slider.lock");
    // each of the top and bottom panels to compare
    protected KeywordsPanel topKeywords = null;
    protected KeywordsPanel bottomKeywords = null;
    // combination of the top and bottom panels
    protected KeywordsCombinedPanel both = null;
    protected KeywordsScene keywords3d = null;
    // indicates whether the current merge/split action changes the view
    private boolean isComparisonDifferent = false;
    // tracks the last known state of the comparison
    protected boolean lastComparison = false;
    // used to clear the panel when not required
    protected JPanel blank = null;
    // keywords are computed with a default window size of 1 words
    protected int defaultGrams = 1;
    // naming of the tab should always start with Words and then show which 
    // corpus is being compared
    protected String baseName = "Words";

    /**
     * Creates a panel to hold two keyword panels and allow comparison of words
     * across the groups of words.
     * 
     * @param tabContainer the main tabbed pane for the GUI.
     * @param name the name of the tab.
     */
    public KeywordsOuterPanel(JTabbedPane tabContainer, String name) {
        super(tabContainer, name, true);
        initComponents();
        if (LOCK_SLIDE == 1) {
            // A zero-width divider leaves nothing to drag, so the split stays where it first
            // lands.
            split.setDividerSize(0);
        }
        // default is to show the top panel first
        initKeywordsPanels();
        refreshName();
    }

    /**
     * Updates the tab name from the corpora selected in the top and bottom 
     * panels.
     */
    protected void refreshName() {
        // A corpus used in both panels is named once, e.g. "Words: A" rather than "Words: A, A".
        // Two different corpora give "Words: A, B".
        String corpusName = topKeywords.getSelectedBagOfWords().getName();
        String bottomName = bottomKeywords.getSelectedBagOfWords().getName();
        if (!corpusName.equals(bottomName)) {
            corpusName += ", " + bottomName;
        }
        String n = baseName + ": " + corpusName;

        name = n;
        updateName();
    }

    /**
     * Initialises the top and bottom panels and pops them into the frame.
     */
    protected void initKeywordsPanels() {
        // A loaded corpus takes priority. Only when there is none does the first word list become
        // the default for both panels.
        BagOfWords c = GUISettingsManager.model.getCorpus();

        BagOfWords wl = null;
        if (!GUISettingsManager.model.getWordLists().isEmpty()) {
            wl = (BagOfWords) GUISettingsManager.model.getWordLists().iterator().next();
        }

        BagOfWords defaultCorpus = c;
        if (c == null) {
            defaultCorpus = wl;
        }
        // With neither a corpus nor a word list, no panels or 3D scene are built and the fields
        // stay null.
        if ((c == null) && (wl == null)) {
            GUIUtils.showNoCorpusWarning();
            return;
        }

        // populate the top and bottom slots
        topKeywords = new KeywordsPanel(defaultCorpus, defaultGrams);
        bottomKeywords = new KeywordsPanel(defaultCorpus, defaultGrams, false);

        topKeywords.setParent(this);
        bottomKeywords.setParent(this);
        keywordsSplit.setTop(topKeywords);
        keywordsSplit.setBottom(bottomKeywords);

        // build the comparison panel
        both = new KeywordsCombinedPanel(DEFAULT_FL);
        both.setParent(this);

        // when splitting, clear this panel and change models
        blank = new JPanel();
        blank.setSize(0, 0);

        // Changes to the combined table are passed to displayChanged, which redraws the 3D
        // keywords.
        both.addDataChangeListener(this);

        // 3D graphic is initialised
        keywords3d = new KeywordsScene(topKeywords, bottomKeywords, DEFAULT_FL);
        renderer.setScene(keywords3d);
        keywords3d.setParent(this);

        topKeywords.addListSelectionListener(keywords3d);
        bottomKeywords.addListSelectionListener(keywords3d);
        keywordsSplit.addSplitListener(keywords3d);

        // The top panel starts as the active one. change-unit and change-window-size act on
        // whichever panel is active.
        keywordsSplit.setActive(topKeywords);

        // assign the default unit to both panels
        topKeywords.setFrequencyList(DEFAULT_FL);
        // Both panels start on the same unit, so a merge straight after opening is not refused for
        // differing units.
        bottomKeywords.setFrequencyList(DEFAULT_FL);
    }

    /**
     * Initiates the saving of a screenshot of the 3D plot.
     * 
     * @param target the file to write to.
     */
    private void save3dImage(File target) {
        try {
            renderer.screenshot(target, null);
        } catch (Exception e) {
            GUIUtils.showWarning("Error writing graph as png: " + e.getMessage());
        }
    }

    private javax.swing.JSplitPane split;
    private uk.ac.obtero.cass.lancsbox.gui.SplitPanel keywordsSplit;
    private uk.ac.obtero.cass.lancsbox.gui.opengl.GCCanvasPanel renderer;

    /**
     * Initialise splits and positions all the components as required using a 
     * specific layout.
     */
    private void initComponents() {

        split = new JSplitPane();
        keywordsSplit = new SplitPanel();
        renderer = new GCCanvasPanel();

        split.setLeftComponent(keywordsSplit);
        split.setRightComponent(renderer);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
       layout.setHorizontalGroup(
           layout.createParallelGroup(GroupLayout.Alignment.LEADING)
           .addComponent(split)
       );
       layout.setVerticalGroup(
           layout.createParallelGroup(GroupLayout.Alignment.LEADING)
           .addGroup(layout.createSequentialGroup()
               .addGap(0, 0, 0)
               .addComponent(split, javax.swing.GroupLayout.DEFAULT_SIZE, 368, Short.MAX_VALUE)
               .addGap(0, 0, 0))
       );   
    }

    @Override
    public void childAction(ActionEvent e, Object child) {
        switch (e.getActionCommand()) {
            // a new corpus is set
            case "change-corpus":
                keywords3d.initModels();
                refreshName();
                break;
            case "save":

                // the folder to save into
                File root = (File) e.getSource();
                // if the source of the action is from a keywords panel then we 
                // need to also save the other one in the same folder
                if (child instanceof KeywordsPanel && keywordsSplit.isShowBoth()) {

                    // the panel which isn't the child
                    KeywordsPanel otherPanel = null;
                    if (child == topKeywords) {
                        otherPanel = bottomKeywords;
                    } else {
                        otherPanel = topKeywords;
                    }
                    // write the other keyword list
                    String rootPath = root.getPath();

                    // The other list is named after its corpus, e.g. folder/B.csv, beside
                    // words.png.
                    rootPath += "/"
                            + otherPanel.getSelectedBagOfWords().getName() + ".csv";

                    otherPanel.save(new File(rootPath), null);
                }
                // generate the png of the 3d keywords
                save3dImage(new File(root.getPath() + "/words.png"));
                break;
            // comparison of two unique sets of words
            case "merge":
                // set whether the comparison is different (by toggling)
                isComparisonDifferent = !lastComparison;
                boolean isUnitsTheSame = topKeywords.getFrequencyList() 
                        == bottomKeywords.getFrequencyList();
                boolean isGramsTheSame = topKeywords.getGrams() 
                        == bottomKeywords.getGrams();
                // if the comparison state changes and the units and grams 
                // match then initiate a comparison of words
                if ((isUnitsTheSame) && (isComparisonDifferent) && isGramsTheSame) {
                    keywordsSplit.setTop(both);
                    keywordsSplit.setBottom(blank);
                    keywordsSplit.hideSplit();
                    both.setCorpora(topKeywords.getSelectedBagOfWords(), 
                            bottomKeywords.getSelectedBagOfWords());
                    // show all the data in the new table
                    both.display(topKeywords.getModel(), bottomKeywords.getModel());
                } else if (((!isUnitsTheSame) && (isComparisonDifferent)) 
                        || (!isGramsTheSame)) {
                    // the units are different so notify the user
                    Thread dialog = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            GUIUtils.showWarning(DIFFERENT_UNITS_WARNING);
                        }
                    });
                    dialog.start();
                }
                // Set even when the merge was refused, so a following split will restore the two
                // panels.
                lastComparison = true;
                break;
            // returns the combined view to two separate comparisons
            case "split":
                // The combined panel's threads are stopped on every split, even if no merge is
                // showing.
                both.killThreads();
                // cache the last state
                isComparisonDifferent = lastComparison;
                if (isComparisonDifferent) {
                    keywordsSplit.setTop(topKeywords);
                    keywordsSplit.setBottom(bottomKeywords);
                    keywordsSplit.showSplit();
                    // based on the selected changes, redraw the 3D
                    both.clearFilters();
                    keywords3d.removeKeywords();
                    keywords3d.backoffCamera();
                }
                lastComparison = false;
                break;
            case "show-keywords":
                // For this command the event source carries the computed keywords.
                Keywords keywords = (Keywords) e.getSource();

                keywords3d.displayKeywords(keywords);
                break;
            case "change-unit":
                KeywordsPanel active = (KeywordsPanel) keywordsSplit.getActive();
                // Here the child is the chosen unit rather than a panel.
                Corpus.FL newUnit = (Corpus.FL) child;

                // change the unit in the panels
                active.setFrequencyList(newUnit);
                // redo the comparison
                both.setFrequencyList(newUnit);
                // based on the ordering of the panels, update the 3d corpus
                if (active == topKeywords) {
                    keywords3d.setFrequencyListTarget(newUnit);
                } else {
                    keywords3d.setFrequencyListReference(newUnit);
                }
                break;
            case "change-window-size":
                KeywordsPanel p = (KeywordsPanel) keywordsSplit.getActive();
                Corpus.FL u = p.getFrequencyList();
                // based on the ordering of the panels, update the 3d corpus
                if (p == topKeywords) {
                    keywords3d.setFrequencyListTarget(u);
                    keywords3d.setCorpusTarget(p.getSelectedBagOfWords());
                } else {
                    keywords3d.setFrequencyListReference(u);
                    keywords3d.setCorpusReference(p.getSelectedBagOfWords());
                }
                break;
            case "select-list":
                List list = (List) child;
                ArrayList<String> strings = list.getStrings();
                // An empty selection starts no search.
                if (strings.isEmpty()) {
                    break;
                }
                // build the search term from the list of strings
                String regex = "/" + Pattern.quote(strings.get(0));
                for (int i = 1; i < strings.size(); i++) {
                    regex += "|" + Pattern.quote(strings.get(i));
                }
                regex = regex + "/";
                // ensure that the search request is not the active focus
                both.getTable().isSearchRequestFocus(false);

                SearchTerm search = new SearchTerm(regex);
                // Multi-word grams raise the search term's maximum to the gram count. Single words
                // keep its default.
                if (topKeywords.getGrams() > 1) {
                    search.overrideMax(topKeywords.getGrams());
                }

                both.search(search, null);
                break;
            case "pause3d":
                keywords3d.pause();
                break;
            case "start3d":
                // rebuild the plots based on the new units
                keywords3d.initCorpora();
                // based on the ordering of the panels, update the 3d corpus
                BagOfWords target = topKeywords.getSelectedBagOfWords();
                keywords3d.setCorpusTarget(target);
                keywords3d.setFrequencyListTarget(topKeywords.getFrequencyList());

                BagOfWords reference = bottomKeywords.getSelectedBagOfWords();
                keywords3d.setCorpusReference(reference);
                keywords3d.setFrequencyListReference(bottomKeywords.getFrequencyList());
                // continue to generate the 3D graphic
                keywords3d.resume();
                break;
        }
    }

    /**
     * When the keywords list is updated then refresh the 3d graphic with the 
     * new words.
     */
    @Override
    public void displayChanged() {
        keywords3d.refreshKeywords(both.getTable());
    }
}
