/*
 * Builds the Corpora tab, which gathers files into a new corpus or word list, sets the import
 * options for it and lists the stored corpora with their files. Files chosen by browsing,
 * downloading or building from web pages go into a pending list held by the LoadController and
 * shown in filenameList. Every button sends an action command to the one actionPerformed switch,
 * which hands the work to a private helper. The isCorpus flag, set by the browse, download and
 * create buttons, decides whether "load" makes a tagged corpus or a word list, and catMappings
 * carries the POS grouping into that load. The panel listens to the shared model, so each model
 * change rebuilds the corpus list and proposes a fresh corpus name.
 */
package uk.ac.obtero.cass.lancsbox.gui.corpora;

import com.esotericsoftware.minlog.Log;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.gui.ButtonHoverListener;
import uk.ac.obtero.cass.lancsbox.gui.CorpusFileListCellRenderer;
import uk.ac.obtero.cass.lancsbox.gui.CorpusListCellRenderer;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.SplitPanel;
import uk.ac.obtero.cass.lancsbox.gui.TabPanel;
import uk.ac.obtero.cass.lancsbox.gui.load.CorpusLoader;
import uk.ac.obtero.cass.lancsbox.gui.load.LoadController;
import uk.ac.obtero.cass.lancsbox.gui.popups.CorpusSavePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.CreateCorpusFromWebPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.DownloadFilesPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.PosCategoriesPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.ScriptActivationPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.TagsetPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.TextPopup;
import uk.ac.obtero.cass.lancsbox.gui.scripts.ScriptsTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.wizard.panel.WizardPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ModelUpdateListener;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;
import uk.ac.obtero.cass.lancsbox.model.load.HTMLReader;
import uk.ac.obtero.cass.lancsbox.model.load.LoadCallback;
import uk.ac.obtero.cass.lancsbox.model.load.SaveConfig;
import uk.ac.obtero.cass.lancsbox.model.load.WebfileDownloader;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;
import uk.ac.obtero.cass.lancsbox.model.scripts.Scripts;

/**
 * The panel for loading and viewing corpora.
 *
 */

public class CorporaTabPanel extends TabPanel implements ActionListener, ListSelectionListener, ModelUpdateListener, ItemListener, MouseListener {
    /**
     * Stored as typed escape text, a backslash followed by a letter, because it fills the
     * token-delimiter field. escapeUserInput turns these into real control characters only when a
     * corpus is loaded.
     */
    public static String DEFAULT_WORDSPLIT_CHARS = " \\t\\n\\r";
    public static String DEFAULT_PUNCTUATION_CHARS = ".,:;?＂!。，；：？！‚¿¡…\'\"‘’`“”„()<=>[]{}«»‹›《》-–—一*";

    static {
        // Settings replace both defaults when the class loads. If either lookup throws, both
        // fields go back to hard-coded values, so they never end up half-set from settings.
        try {
            DEFAULT_WORDSPLIT_CHARS = GUISettingsManager.getString("defaults.segmentation");
            DEFAULT_PUNCTUATION_CHARS = GUISettingsManager.getString("defaults.punctuation");
        } catch (Exception ex) {
            DEFAULT_WORDSPLIT_CHARS = " \\t\\n\\r";
            DEFAULT_PUNCTUATION_CHARS = ".,:;?＂!。，；：？！‚¿¡…\'\"‘’`“”„()<=>[]{}‹›《》-–—一*";
        }
    }

    /**
     * Owns the pending file list for the next load. addFiles, deleteFile and clearFiles change it,
     * getNewCorpusList reads it for display, and loadFiles or loadWordList consume it.
     */
    private LoadController controller;
    /**
     * Gives the names of persisted corpora for the list refresh, and loads a corpus by name for
     * the "corpus-load" command.
     */
    private CorpusLoader loader = new CorpusLoader();
    /**
     * Starting folder for the file chooser. promptFiles moves it to the parent folder of the first
     * file imported.
     */
    private String defaultOpenFileDir = System.getProperty("user.dir");  //get user directory for OS
    /**
     * Chooses the load path in loadFiles: true calls controller.loadFiles with the tokeniser
     * options, false calls controller.loadWordList with the name only. The browse, download and
     * create commands set it, and the last one used wins.
     */
    private boolean isCorpus = true;
    /**
     * Kept so that a second "show-categories" click closes an open popup instead of opening
     * another, and so that "save-categories" can reach the popup's content.
     */
    private javax.swing.JDialog catPopup = null;
    /**
     * Same toggle role as catPopup for the script activation popup. "use-script-apply" also reads
     * the chosen scripts from it.
     */
    private javax.swing.JDialog scriptUsePopup = null;
    /**
     * Set when a corpus is right-clicked and read by "save-corpus", which then closes it and sets
     * it back to null. With no pending popup that command does nothing.
     */
    private CorpusSavePopup savePopup = null;
    /**
     * The POS category grouping passed to the load. It is replaced by the language's default
     * grouping on every language event, on reset and each time the categories popup opens, and by
     * the popup's edited grouping on "save-categories".
     */
    private LinkedHashMap<String, String> catMappings = null;
    private URL helpPage = null;
    /**
     * Non-null while an asynchronous refresh is queued, so a second request returns early. Both
     * refresh paths set it back to null when they finish.
     */
    private javax.swing.SwingWorker corpusRefresher = null;

    /**
     * Creates new form CorporaTabPanel
     * @param parent
     */
    public CorporaTabPanel(final javax.swing.JTabbedPane parent) {
        // The order matters. initComponents creates every widget that basicInit and initAdvanced
        // touch, and the model listener is registered before modelUpdated so later changes also
        // reach this panel.
        super(parent, "Corpora");
        controller = new LoadController();
        initComponents();
        basicInit();
        initAdvanced();
        GUISettingsManager.model.addUpdateListener(this);

        // Temporary content only: the modelUpdated call below replaces the model with persisted
        // corpora and word lists merged, sorted and without duplicates.
        corpora.setListData(new Vector<>(loader.getPersistedCorporaNames()));
        CorpusListCellRenderer listRenderer = new CorpusListCellRenderer();
        // The renderer gets this panel as its action listener and also receives mouse events from
        // the list. The "corpus-load" case takes the corpus name from the event source's toString.
        listRenderer.setCorpusActionListener(this);
        corpora.setCellRenderer(listRenderer);
        corpora.addMouseListener(listRenderer);
        corpora.addListSelectionListener(this);
        files.setCellRenderer(new CorpusFileListCellRenderer());
        // Builds the real list and selection and fills the file list for the selected corpus
        // before the panel is first shown.
        modelUpdated();

        nameField.setText(getNextCorpusName());
        postInit();
    }

    /**
     * Keeps both horizontal splits at half their width. Divider locations given as a proportion
     * only work once the split has a size, which is why they are set on resize and on show rather
     * than at construction.
     */
    private void postInit() {
        addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                //allow some time for renderering to complete
                try {
                    // Blocks the calling thread for 150 ms before the dividers are set. An
                    // interrupt or any other exception is ignored and the dividers are still set.
                    Thread.sleep(150);
                } catch (Exception ex) {

                }
                // A double argument is read as a fraction of the split's size, so .5 centres the
                // divider whatever the window width.
                topSplit.setDividerLocation(.5);
                bottomSplit.setDividerLocation(.5);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                //do nothing
            }

            @Override
            public void componentShown(ComponentEvent e) {
                // Showing the tab again restores the centred dividers without the resize delay.
                topSplit.setDividerLocation(.5);
                bottomSplit.setDividerLocation(.5);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                //do nothing
            }
        });
    }

    private void basicInit() {
        // Language changes reach itemStateChanged, which sets which option rows are shown and
        // reloads catMappings.
        tagger.addItemListener(this);
        //segmentation option is only shown for languages that need it
        segmentLabel.setVisible(false);
        segmentCheckbox.setVisible(false);
        //database encryption option is hidden
        encryptLabel.setVisible(false);
        encrypt.setVisible(false);
        // Any non-zero setting selects encryption. The row is hidden, but loadFiles still reads
        // the checkbox state.
        encrypt.setSelected(GUISettingsManager.getInt("database.encrypt") != 0);
        //pass the file import button to the combobox
        tagger.setImportButton(loadButton);
        //allow Right to Left context only if enabled in global settings
        boolean allowRtoL = GUISettingsManager.getInt("tokeniser.allowRtoL") > 0;
        rightToLeft.setVisible(allowRtoL);
        rightToLeftLabel.setVisible(allowRtoL);

        //tagging by default (taken from global settings)
        boolean useTaggerByDefault = GUISettingsManager.getInt("database.use") > 0;
        // Overrides the setSelected(true) from initComponents, so the tagging default comes from
        // the "database.use" setting, where any value above zero means on.
        taggerCheckbox.setSelected(useTaggerByDefault);
        //populate POS category mapping
        String lang = tagger.getSelectedItem().toString();
        // Sets the starting grouping before any language event has fired, so a load without
        // opening the categories popup still passes the grouping for the first language.
        catMappings = Languages.getLanguage(lang).getPosCategories();

        // Hover feedback for the five flat coloured buttons, whose borders and content areas are
        // not painted.
        browseButton.addMouseListener(new ButtonHoverListener(browseButton));
        browseWordlist.addMouseListener(new ButtonHoverListener(browseWordlist));
        downloadCorpus.addMouseListener(new ButtonHoverListener(downloadCorpus));
        downloadWordlist.addMouseListener(new ButtonHoverListener(downloadWordlist));
        createCorpus.addMouseListener(new ButtonHoverListener(createCorpus));
    }

    /**
     * Must run after initComponents. The generated GroupLayout children of rightPan are removed
     * and the same header and body panels are put inside a drawer-style SplitPanel.
     */
    private void initAdvanced() {
        //replace the right panel's content with a collapsible header and body
        JPanel body = advanced;
        JPanel header = advancedHeader;
        rightPan.removeAll();
        SplitPanel split = new SplitPanel(header, body);
        split.useHighlight(false);
        split.isDrawer(true);
        split.removeButtons();
        rightPan.setBorder(null);
        // A one-cell grid makes the drawer fill all of rightPan in place of the generated layout.
        rightPan.setLayout(new GridLayout(1,1));
        rightPan.add(split);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Widgets are created first and set up later in this method. Most buttons link to
        // actionPerformed by their action command, so each command string must match a case label
        // there.
        splitPanel = new javax.swing.JSplitPane();
        topSplit = new javax.swing.JSplitPane();
        leftPan = new javax.swing.JPanel();
        filesLeft = new javax.swing.JPanel();
        nameLabel = new javax.swing.JLabel();
        browseButton = new javax.swing.JButton();
        tagger = new TaggerComboBox();
        browseLabel = new javax.swing.JLabel();
        browseWordlist = new javax.swing.JButton();
        downloadLabel = new javax.swing.JLabel();
        createLabel = new javax.swing.JLabel();
        languageLabel = new javax.swing.JLabel();
        downloadCorpus = new javax.swing.JButton();
        downloadWordlist = new javax.swing.JButton();
        createCorpus = new javax.swing.JButton();
        filesright = new javax.swing.JPanel();
        nameField = new javax.swing.JTextField();
        loadButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        filenameSP = new javax.swing.JScrollPane();
        filenameList = new javax.swing.JList<>();
        rightPan = new javax.swing.JPanel();
        advanced = new javax.swing.JPanel();
        wordSplitCharsField = new javax.swing.JTextField();
        taggerCheckbox = new javax.swing.JCheckBox();
        segmentCheckbox = new javax.swing.JCheckBox();
        tagset = new javax.swing.JButton();
        categories = new javax.swing.JToggleButton();
        punctuationCharsField = new javax.swing.JTextField();
        taggerLabel = new uk.ac.obtero.cass.lancsbox.gui.GCLabel();
        segmentLabel = new uk.ac.obtero.cass.lancsbox.gui.GCLabel();
        delimiterLabel = new uk.ac.obtero.cass.lancsbox.gui.GCLabel();
        lemmaLabel = new uk.ac.obtero.cass.lancsbox.gui.GCLabel();
        posLabel = new uk.ac.obtero.cass.lancsbox.gui.GCLabel();
        punctuationLabel = new uk.ac.obtero.cass.lancsbox.gui.GCLabel();
        pos = new javax.swing.JCheckBox();
        sentenceLabel = new javax.swing.JLabel();
        sentenceField = new javax.swing.JTextField();
        resetTokeniser = new javax.swing.JButton();
        rightToLeftLabel = new javax.swing.JLabel();
        rightToLeft = new javax.swing.JCheckBox();
        encryptLabel = new javax.swing.JLabel();
        encrypt = new javax.swing.JCheckBox();
        scriptLabel = new javax.swing.JLabel();
        scriptDownload = new javax.swing.JButton();
        scriptReview = new javax.swing.JButton();
        scriptUse = new javax.swing.JToggleButton();
        advancedHeader = new javax.swing.JPanel();
        optionsHeaderLabel = new javax.swing.JLabel();
        bottomSplit = new javax.swing.JSplitPane();
        corporaListPanel = new javax.swing.JPanel();
        corporaSP = new javax.swing.JScrollPane();
        corpora = new javax.swing.JList<>();
        deleteCorpusButton = new javax.swing.JButton();
        filesSP = new javax.swing.JScrollPane();
        files = new javax.swing.JList<>();

        splitPanel.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        splitPanel.setResizeWeight(0.5);
        splitPanel.setAlignmentX(0.5F);
        splitPanel.setAlignmentY(0.5F);
        splitPanel.setName(""); // NOI18N

        topSplit.setResizeWeight(0.5);

        filesLeft.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));

        // Bold label three points larger than the default font. The same font derivation is used
        // for every section heading on the left.
        nameLabel.setFont(nameLabel.getFont().deriveFont(nameLabel.getFont().getStyle() | java.awt.Font.BOLD, nameLabel.getFont().getSize()+3));
        nameLabel.setText(GUISettingsManager.getString("labels.load.prompt_name"));

        browseButton.setBackground(GraphCollUI.BUTTON_BACKGROUD);
        browseButton.setForeground(new java.awt.Color(255, 255, 255));
        browseButton.setText("Corpus");
        browseButton.setToolTipText("Load your own data");
        // The "browse" case in actionPerformed opens the file chooser and sets isCorpus to true.
        browseButton.setActionCommand("browse");
        browseButton.setBorderPainted(false);
        browseButton.setContentAreaFilled(false);
        browseButton.setMaximumSize(new java.awt.Dimension(109, 33));
        browseButton.setMinimumSize(new java.awt.Dimension(109, 33));
        browseButton.setOpaque(true);
        browseButton.setPreferredSize(new java.awt.Dimension(109, 33));
        // Two listeners are added. The generated handler is empty, so the work comes from
        // actionPerformed via the action command.
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        browseButton.addActionListener(this);

        tagger.setOpaque(false);

        browseLabel.setFont(browseLabel.getFont().deriveFont(browseLabel.getFont().getStyle() | java.awt.Font.BOLD, browseLabel.getFont().getSize()+3));
        browseLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        browseLabel.setText(GUISettingsManager.getString("buttons.generic.browse"));
        browseLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        browseWordlist.setBackground(GraphCollUI.BUTTON_BACKGROUD);
        browseWordlist.setForeground(new java.awt.Color(255, 255, 255));
        browseWordlist.setText("Word List");
        browseWordlist.setToolTipText("Load your own data");
        // The "browse-wordlist" case uses the same chooser as "browse" but sets isCorpus to false,
        // so the next load makes a word list.
        browseWordlist.setActionCommand("browse-wordlist");
        browseWordlist.setBorderPainted(false);
        browseWordlist.setContentAreaFilled(false);
        browseWordlist.setMaximumSize(new java.awt.Dimension(109, 33));
        browseWordlist.setMinimumSize(new java.awt.Dimension(109, 33));
        browseWordlist.setOpaque(true);
        browseWordlist.setPreferredSize(new java.awt.Dimension(109, 33));
        browseWordlist.addActionListener(this);

        downloadLabel.setFont(downloadLabel.getFont().deriveFont(downloadLabel.getFont().getStyle() | java.awt.Font.BOLD, downloadLabel.getFont().getSize()+3));
        downloadLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        downloadLabel.setText("Download");

        createLabel.setFont(createLabel.getFont().deriveFont(createLabel.getFont().getStyle() | java.awt.Font.BOLD, createLabel.getFont().getSize()+3));
        createLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        createLabel.setText("Create");

        languageLabel.setFont(languageLabel.getFont().deriveFont(languageLabel.getFont().getStyle() | java.awt.Font.BOLD, languageLabel.getFont().getSize()+3));
        languageLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        languageLabel.setText("Language");

        downloadCorpus.setBackground(GraphCollUI.BUTTON_BACKGROUD);
        downloadCorpus.setForeground(new java.awt.Color(255, 255, 255));
        downloadCorpus.setText("Corpus");
        downloadCorpus.setToolTipText("Download corpora available via #ObteroBox");
        // The "download-corpus" case sets isCorpus to true and opens the download popup for the
        // corpus type.
        downloadCorpus.setActionCommand("download-corpus");
        downloadCorpus.setBorderPainted(false);
        downloadCorpus.setContentAreaFilled(false);
        downloadCorpus.setMaximumSize(new java.awt.Dimension(109, 33));
        downloadCorpus.setMinimumSize(new java.awt.Dimension(109, 33));
        downloadCorpus.setOpaque(true);
        downloadCorpus.setPreferredSize(new java.awt.Dimension(109, 33));
        downloadCorpus.addActionListener(this);

        downloadWordlist.setBackground(GraphCollUI.BUTTON_BACKGROUD);
        downloadWordlist.setForeground(new java.awt.Color(255, 255, 255));
        downloadWordlist.setText("Word List");
        downloadWordlist.setToolTipText("Download corpora available via #ObteroBox");
        // The "download-wordlist" case sets isCorpus to false and opens the download popup for the
        // word-list type.
        downloadWordlist.setActionCommand("download-wordlist");
        downloadWordlist.setBorderPainted(false);
        downloadWordlist.setContentAreaFilled(false);
        downloadWordlist.setMaximumSize(new java.awt.Dimension(109, 33));
        downloadWordlist.setMinimumSize(new java.awt.Dimension(109, 33));
        downloadWordlist.setOpaque(true);
        downloadWordlist.setPreferredSize(new java.awt.Dimension(109, 33));
        downloadWordlist.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                downloadWordlistActionPerformed(evt);
            }
        });
        downloadWordlist.addActionListener(this);

        createCorpus.setBackground(GraphCollUI.BUTTON_BACKGROUD);
        createCorpus.setForeground(new java.awt.Color(255, 255, 255));
        createCorpus.setText("Corpus");
        createCorpus.setToolTipText("Create corpus from webpages");
        // The "create-corpus" case tests the internet connection before opening the web-page
        // corpus popup.
        createCorpus.setActionCommand("create-corpus");
        createCorpus.setBorderPainted(false);
        createCorpus.setContentAreaFilled(false);
        createCorpus.setMaximumSize(new java.awt.Dimension(109, 33));
        createCorpus.setMinimumSize(new java.awt.Dimension(109, 33));
        createCorpus.setOpaque(true);
        createCorpus.setPreferredSize(new java.awt.Dimension(109, 33));
        createCorpus.addActionListener(this);

        javax.swing.GroupLayout filesLeftLayout = new javax.swing.GroupLayout(filesLeft);
        filesLeft.setLayout(filesLeftLayout);
        filesLeftLayout.setHorizontalGroup(
            filesLeftLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(browseLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(browseWordlist, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(downloadLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(downloadCorpus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(downloadWordlist, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(createLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(createCorpus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(languageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(tagger, javax.swing.GroupLayout.PREFERRED_SIZE, 109, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(nameLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Stacks the name heading and the browse, download, create and language sections top to
        // bottom. Fixed 15-pixel gaps separate the sections, and the gap above the language
        // section can stretch.
        filesLeftLayout.setVerticalGroup(
            filesLeftLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filesLeftLayout.createSequentialGroup()
                .addComponent(nameLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(browseLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(browseWordlist, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(downloadLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(downloadCorpus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(downloadWordlist, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(createLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(createCorpus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
                .addComponent(languageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(tagger, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        loadButton.setText(GUISettingsManager.getString("buttons.load.new"));
        // The "load" case calls loadFiles, which reads the name field and all import options.
        loadButton.setActionCommand("load");
        loadButton.addActionListener(this);

        deleteButton.setText(GUISettingsManager.getString("buttons.generic.delete"));
        // The "delete" case removes the selected rows of filenameList from the pending list.
        // Stored corpora are not touched.
        deleteButton.setActionCommand("delete");
        deleteButton.addActionListener(this);

        filenameSP.setViewportView(filenameList);

        javax.swing.GroupLayout filesrightLayout = new javax.swing.GroupLayout(filesright);
        filesright.setLayout(filesrightLayout);
        // The name field, pending file list and delete/load button row share one column. The file
        // list takes the spare height.
        filesrightLayout.setHorizontalGroup(
            filesrightLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filesrightLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(filesrightLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(filesrightLayout.createSequentialGroup()
                        .addComponent(deleteButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(loadButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(nameField, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(filenameSP, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        filesrightLayout.setVerticalGroup(
            filesrightLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filesrightLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(nameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(filenameSP, javax.swing.GroupLayout.DEFAULT_SIZE, 331, Short.MAX_VALUE)
                .addGroup(filesrightLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(deleteButton)
                    .addComponent(loadButton))
                .addGap(0, 0, 0))
        );

        javax.swing.GroupLayout leftPanLayout = new javax.swing.GroupLayout(leftPan);
        leftPan.setLayout(leftPanLayout);
        leftPanLayout.setHorizontalGroup(
            leftPanLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(leftPanLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(filesLeft, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(1, 1, 1)
                .addComponent(filesright, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        leftPanLayout.setVerticalGroup(
            leftPanLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(leftPanLayout.createSequentialGroup()
                .addComponent(filesLeft, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(29, 29, 29))
            .addComponent(filesright, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        topSplit.setLeftComponent(leftPan);

        rightPan.setAlignmentX(0.3F);

        advanced.setMinimumSize(new java.awt.Dimension(306, 173));

        // Shows the escaped default text, such as a backslash followed by t. That text is only
        // turned into real whitespace at load time.
        wordSplitCharsField.setText(DEFAULT_WORDSPLIT_CHARS);

        taggerCheckbox.setSelected(true);
        // Enables or disables the POS-related controls whenever the tagging box is toggled.
        taggerCheckbox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                taggerCheckboxItemStateChanged(evt);
            }
        });

        segmentCheckbox.setSelected(true);

        tagset.setText("Tags");
        tagset.setActionCommand("tagset");
        tagset.addActionListener(this);

        // A toggle button. Its "show-categories" command opens or closes the POS grouping popup
        // next to it.
        categories.setText("▼  Groups");
        categories.setActionCommand("show-categories");
        categories.setBorderPainted(false);
        categories.setContentAreaFilled(false);
        categories.addActionListener(this);

        // The generated action handler for this field is empty. The field is only read when
        // loadFiles runs.
        punctuationCharsField.setText(DEFAULT_PUNCTUATION_CHARS);
        punctuationCharsField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                punctuationCharsFieldActionPerformed(evt);
            }
        });

        taggerLabel.setText("Tag with TreeTagger:");
        taggerLabel.setToolTipText("<html>Multi-language part-of-speech tagger<br>developed by Jonas Weber.</html>");

        segmentLabel.setText("Segment with Smallseg:");
        segmentLabel.setToolTipText("<html>Smallseg is a DFA based<br>Chinese word segmenter<br>developed by Li Wei</html>");

        delimiterLabel.setText("Token delimiters:");
        delimiterLabel.setToolTipText("<html>A single occurrence of a word form. <br>Here defined as a string of characters separated by delimiters <br>(whitespace by default).</html>");

        lemmaLabel.setText("Lemma:");
        lemmaLabel.setToolTipText("<html>A group of all inflectional forms related to one stem <br>and one part-of speech group <br>(the latter is optional but default).</html>");

        posLabel.setText("POS:");
        posLabel.setToolTipText("<html>Stands for ‘part of speech’; <br>this is a grammatical category added by TreeTagger.</html>");

        punctuationLabel.setText("Punctuation:");
        punctuationLabel.setToolTipText("<html>Marks used for structuring written text <br>and not counted as tokens.</html>");

        pos.setSelected(true);
        pos.setText("Include POS groups");

        sentenceLabel.setText("Sentence delimiters:");

        // The sentence-boundary default comes from settings. Unlike the token and punctuation
        // fields it is passed to the load without escape processing.
        sentenceField.setText(GUISettingsManager.getString("defaults.sentence_boundary"));

        resetTokeniser.setText(GUISettingsManager.getString("buttons.load.reset"));
        // The "reset" case puts the tokeniser options back to their defaults.
        resetTokeniser.setActionCommand("reset");
        resetTokeniser.addActionListener(this);

        rightToLeftLabel.setText("Right to left:");

        encryptLabel.setText("Encrypt database:");

        scriptLabel.setText("Pre-processing:");

        scriptDownload.setText("Download");
        // Script buttons: "download-script" opens a download popup for scripts, "use-script"
        // toggles the activation popup and "edit-script" opens a scripts tab.
        scriptDownload.setActionCommand("download-script");
        scriptDownload.addActionListener(this);

        scriptReview.setText("Edit");
        scriptReview.setActionCommand("edit-script");
        scriptReview.addActionListener(this);

        scriptUse.setText("▼  Use");
        scriptUse.setActionCommand("use-script");
        scriptUse.setBorderPainted(false);
        scriptUse.setContentAreaFilled(false);
        scriptUse.addActionListener(this);

        // Two columns: labels on the left and their editors on the right. Rows hidden by
        // itemStateChanged still keep their place in these groups.
        javax.swing.GroupLayout advancedLayout = new javax.swing.GroupLayout(advanced);
        advanced.setLayout(advancedLayout);
        advancedLayout.setHorizontalGroup(
            advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(resetTokeniser, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(advancedLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(scriptLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(encryptLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(rightToLeftLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(lemmaLabel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(delimiterLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(posLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .addComponent(segmentLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .addComponent(taggerLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .addComponent(punctuationLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(sentenceLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(17, 17, 17)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(advancedLayout.createSequentialGroup()
                        .addComponent(scriptDownload, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scriptUse, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scriptReview, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(13, 13, 13))
                    .addComponent(encrypt, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(taggerCheckbox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(segmentCheckbox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(wordSplitCharsField, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(advancedLayout.createSequentialGroup()
                        .addComponent(tagset, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(categories, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(pos, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(punctuationCharsField, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(sentenceField)
                    .addComponent(rightToLeft, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        advancedLayout.setVerticalGroup(
            advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(advancedLayout.createSequentialGroup()
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(rightToLeft, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(rightToLeftLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(taggerCheckbox, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(taggerLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(segmentCheckbox, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(segmentLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(wordSplitCharsField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(delimiterLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(pos, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lemmaLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(posLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(tagset)
                        .addComponent(categories)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(punctuationCharsField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(punctuationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(sentenceField)
                    .addComponent(sentenceLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(encrypt, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(encryptLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(advancedLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(scriptLabel)
                    .addComponent(scriptDownload)
                    .addComponent(scriptReview)
                    .addComponent(scriptUse))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(resetTokeniser)
                .addGap(0, 0, 0))
        );

        // Header of the collapsible options drawer. initAdvanced puts it into the SplitPanel
        // together with the advanced panel.
        advancedHeader.setMinimumSize(new java.awt.Dimension(130, 21));
        advancedHeader.setPreferredSize(new java.awt.Dimension(130, 21));

        optionsHeaderLabel.setFont(optionsHeaderLabel.getFont().deriveFont(optionsHeaderLabel.getFont().getStyle() | java.awt.Font.BOLD, optionsHeaderLabel.getFont().getSize()+7));
        optionsHeaderLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        optionsHeaderLabel.setText("Import Options");
        optionsHeaderLabel.setMinimumSize(new java.awt.Dimension(0, 0));
        optionsHeaderLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        javax.swing.GroupLayout advancedHeaderLayout = new javax.swing.GroupLayout(advancedHeader);
        advancedHeader.setLayout(advancedHeaderLayout);
        advancedHeaderLayout.setHorizontalGroup(
            advancedHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(optionsHeaderLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        advancedHeaderLayout.setVerticalGroup(
            advancedHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(advancedHeaderLayout.createSequentialGroup()
                .addComponent(optionsHeaderLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        // This generated layout for rightPan is thrown away by initAdvanced, which clears rightPan
        // and sets a one-cell grid.
        javax.swing.GroupLayout rightPanLayout = new javax.swing.GroupLayout(rightPan);
        rightPan.setLayout(rightPanLayout);
        rightPanLayout.setHorizontalGroup(
            rightPanLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(rightPanLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(rightPanLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(advanced, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(advancedHeader, javax.swing.GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)))
        );
        rightPanLayout.setVerticalGroup(
            rightPanLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, rightPanLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(advancedHeader, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(advanced, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        topSplit.setRightComponent(rightPan);

        splitPanel.setTopComponent(topSplit);

        bottomSplit.setResizeWeight(0.5);

        // Single selection, so getSelectedValue names one corpus. Every handler that looks up a
        // corpus depends on that.
        corpora.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // This panel handles clicks here (a double click activates, a right click offers saving).
        // The renderer registered in the constructor also gets these events.
        corpora.addMouseListener(this);
        corporaSP.setViewportView(corpora);

        deleteCorpusButton.setText(GUISettingsManager.getString("buttons.generic.delete"));
        deleteCorpusButton.setActionCommand("delete-corpus");
        deleteCorpusButton.addActionListener(this);

        javax.swing.GroupLayout corporaListPanelLayout = new javax.swing.GroupLayout(corporaListPanel);
        corporaListPanel.setLayout(corporaListPanelLayout);
        corporaListPanelLayout.setHorizontalGroup(
            corporaListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(corporaSP, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 557, Short.MAX_VALUE)
            .addComponent(deleteCorpusButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        corporaListPanelLayout.setVerticalGroup(
            corporaListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(corporaListPanelLayout.createSequentialGroup()
                .addComponent(corporaSP, javax.swing.GroupLayout.DEFAULT_SIZE, 19, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteCorpusButton))
        );

        bottomSplit.setLeftComponent(corporaListPanel);

        // Right clicks on the file list open a text popup for the file in mouseClicked.
        files.addMouseListener(this);
        filesSP.setViewportView(files);

        bottomSplit.setRightComponent(filesSP);

        splitPanel.setRightComponent(bottomSplit);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(splitPanel)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(splitPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Controls only whether the POS widgets are enabled. Their visibility is set by the language
     * in itemStateChanged, so a row can be visible but disabled, or hidden while the box is still
     * ticked.
     */
    private void taggerCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_taggerCheckboxItemStateChanged
        boolean isSelected = taggerCheckbox.isSelected();
        lemmaLabel.setEnabled(isSelected);
        pos.setEnabled(isSelected);
        posLabel.setEnabled(isSelected);
        tagset.setEnabled(isSelected);
        categories.setEnabled(isSelected);
    }//GEN-LAST:event_taggerCheckboxItemStateChanged

    private void punctuationCharsFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_punctuationCharsFieldActionPerformed
    }//GEN-LAST:event_punctuationCharsFieldActionPerformed

    /**
     * Runs before actionPerformed for the same button and does nothing. The download work is done
     * under "download-wordlist".
     */
    private void downloadWordlistActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_downloadWordlistActionPerformed
    }//GEN-LAST:event_downloadWordlistActionPerformed

    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseButtonActionPerformed
    }//GEN-LAST:event_browseButtonActionPerformed

    /**
     * One dispatcher for the commands of buttons, popups and downloaders that have this panel as
     * listener. A command with no matching case does nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Log.debug("load", "Action performed: " + e);
        switch (e.getActionCommand()) {
            // Opens script editing as a new ScriptsTabPanel on the application's shared tab pane.
            case "edit-script":
                new ScriptsTabPanel(GUIUtils.tabPane);
                break;
            case "show-categories":
                // Toggle behaviour: while the popup is still displayable, a second click closes it
                // and nothing else happens.
                if (catPopup != null && catPopup.isDisplayable()) {
                    catPopup.dispose();
                    break;
                }
                //get category mappings based on the currently selected language
                String lang = tagger.getSelectedItem().toString();
                // Replaces catMappings with the language's defaults each time the popup opens, so
                // an edited grouping saved earlier is shown again only as the defaults.
                catMappings = Languages.getLanguage(lang).getPosCategories();
                //pass the category mapping to the popup for display
                PosCategoriesPopup popup = new PosCategoriesPopup(catMappings, this);

                java.awt.Point loc = GUIUtils.getLocationRelativeTo(categories);
                catPopup = GUIUtils.showCustomPopup("Edit POS categories", popup, loc);
                break;
            // Sent by the categories popup. The popup is found as the first child of the dialog's
            // content pane, so catPopup must still hold the dialog that showCustomPopup returned.
            case "save-categories":
                //keep the POS category grouping that was set in the dialog
                popup = (PosCategoriesPopup) catPopup.getContentPane().getComponent(0);
                catMappings = popup.getCategories();
                catPopup.dispose();
                break;
            case "browse":
                //opens FileChooser dialog
                Log.info("BROWSE");
                promptFiles();
                isCorpus = true;
                break;
            case "browse-wordlist":
                promptFiles();
                isCorpus = false;
                break;

            case "delete":
                //deletes any selected files from the new corpus
                Log.info("DELETE");
                deleteSelectedFiles();
                break;
            // The selection is corrected after removal because the list may now be shorter. For
            // example, deleting the last of five rows (index 4) leaves four rows, and the
            // selection moves to index 3.
            case "delete-corpus":
                //deletes the selected Corpus
                int index = corpora.getSelectedIndex();

                Log.info("corpora panel", "delete corpus");
                boolean hasRemovedCorpus = GUISettingsManager.model.removeCorpus(corpora.getSelectedValue());

                // update the selection
                if (index >= corpora.getModel().getSize()) {
                    index = corpora.getModel().getSize() - 1;
                }

                corpora.setSelectedIndex(index);

                corpora.ensureIndexIsVisible(index);

                // Tells the wizard to refresh its corpus list only when the model reports that
                // something was removed.
                if (hasRemovedCorpus) {
                    WizardPanel.resetCorporaList();
                }
                break;

            case "corpus-load":
                // The event source's toString is taken as the corpus name.
                String corpusName = e.getSource().toString();
                loader.loadCorpus(corpusName);
                break;

            // The flag is set before the popup opens. The files come back later through
            // "download-complete", and the flag is then read by loadFiles.
            case "download-corpus":
                isCorpus = true;
                downloadCorpus();
                break;

            case "download-wordlist":
                isCorpus = false;
                downloadWordlist();
                break;

            case "download-script":
                downloadScript();
                break;
            // The downloader that finished is the event source. downloadComplete tells scripts
            // apart from corpus or word-list files by its type.
            case "download-complete":
                downloadComplete((WebfileDownloader) e.getSource());
                break;
            
            // The source is the web-page popup, which supplies the folder of fetched pages and the
            // corpus name.
            case "download-webpagescorpus-complete":
                downloadWebpagesCorpusComplete((CreateCorpusFromWebPopup) e.getSource());
                break;
            
            case "download-closed":
                // nothing to do when the download popup closes
                break;

            case "create-corpus":
                isCorpus = true;
                HTMLReader webReader = new HTMLReader();
                // The connection check runs on the event thread before the popup is built. When it
                // fails, an error dialog is shown and the popup is not built.
                boolean internet_connection = webReader.testConnection(true);
                if (internet_connection) {
                    createCorpusFromWeb();
                } else {
                    GUIUtils.showError("No internet connection was found.", "Internet access", null);
                }
                break;
            
            case "load":
                Log.info("LOAD");
                loadFiles();
                break;
            // Resets only the options listed here; sentence delimiters, right to left and
            // encryption keep their values. catMappings goes back to the language's POS groups, as
            // a language change does.
            case "reset":
                Log.info("RESET");
                taggerCheckbox.setSelected(true);
                //segmentation checkbox is only selectable if Smallseg is active
                segmentCheckbox.setSelected(false);
                wordSplitCharsField.setText(DEFAULT_WORDSPLIT_CHARS);
                punctuationCharsField.setText(DEFAULT_PUNCTUATION_CHARS);
                pos.setSelected(true);
                catMappings = Languages.getLanguage(tagger.getSelectedItem().toString()).getPosCategories();
                break;
            case "tagset":
                // The tagset popup is built for the language name shown in the combo box.
                String language = tagger.getSelectedItem().toString();
                GUIUtils.showCustomPopup("Tagset information", new TagsetPopup(language));
                break;

            case "save-corpus":
                if (savePopup == null) {
                    break;
                }
                // Opens the GUIUtils.showFolderSelect() dialog and then saves the corpus chosen in the save popup
                File out = GUIUtils.showFolderSelect(true, false);
                Corpus corpus = savePopup.getCorpus();
                SaveConfig config = savePopup.getSaveConfig();
                saveCorpus(corpus, config, out);
                savePopup.close();
                savePopup = null;
                break;

            case "use-script":
                // Same toggle as the categories popup: an open script popup is closed instead of a
                // second one being opened.
                if (scriptUsePopup != null && scriptUsePopup.isDisplayable()) {
                    scriptUsePopup.dispose();
                    break;
                }

                ScriptActivationPopup scriptPanel = new ScriptActivationPopup(this);
                scriptUsePopup = GUIUtils.showCustomPopup("Use scripts", scriptPanel);
                break;

            case "use-script-apply":
                if (scriptUsePopup != null) {
                    scriptPanel = (ScriptActivationPopup) scriptUsePopup.getContentPane().getComponent(0);
                    // Makes the popup's chosen scripts the global active set. loadFiles checks
                    // that set and asks for confirmation before a corpus load.
                    Scripts.setActiveScripts(scriptPanel.getActiveScripts());
                    scriptUsePopup.dispose();
                }
                break;

            case "else":
                Log.error("load", "Unrecognised action command");
                break;
        }
    }

    /**
     * Builds either a tagged corpus or a word list from the pending files, using the name field.
     * An empty name returns at once and keeps the pending files. A name of spaces alone is not
     * empty and goes ahead.
     */
    private void loadFiles() {
        String corpusName = nameField.getText();
        if (corpusName.isEmpty()) {
            return;
        }
        
        // The completion callback does nothing. Refreshes after a load come from the model
        // listener instead.
        LoadCallback callback = new LoadCallback() {
            @Override
            public void loadComplete() {
            }
        };
        
        if (isCorpus) {
            // The user can still stop a corpus load when pre-processing scripts are active. A
            // word-list load skips this check.
            if(Scripts.activeScriptCount() > 0) {
                boolean confirm = GUIUtils.showBooleanConfirm("One or more scripts for data pre-processing is/are on.\nDo you wish to continue?");
                if(!confirm)
                    return;
            }
            // Token delimiters and punctuation are unescaped, so typed text such as backslash-t
            // becomes a tab. Sentence delimiters are passed exactly as typed.
            String delim = escapeUserInput(wordSplitCharsField.getText());
            String punc = escapeUserInput(punctuationCharsField.getText());
            String stop = sentenceField.getText();
            boolean useHead = true;
            // A hidden widget counts as off whatever its state. For a language marked unknown both
            // POS and tagging are hidden, so the load gets false for both even though the tagging
            // box is ticked by default.
            boolean usePos = pos.isVisible() ? pos.isSelected() : false;
            boolean isTag = taggerCheckbox.isVisible() ? taggerCheckbox.isSelected() : false;
            
            // The tagger model for the chosen language. When there is none, "Other" is sent in its
            // place.
            String lang = tagger.getModel(tagger.getLanguage());
            if (lang == null) {
                lang = "Other";
            }
            
            // With categories hidden no mapping is passed. Otherwise catMappings is passed.
            LinkedHashMap<String, String> mappings = categories.isVisible() ? catMappings : null;
            // Segmentation counts only for languages that show the row. For every other language
            // the load gets false, even though the box is ticked by default.
            boolean isSegment = segmentCheckbox.isVisible() ? segmentCheckbox.isSelected() : false;
            // These two are read directly. While their rows are hidden they keep the values set at
            // start-up: right-to-left unticked, and encryption from the "database.encrypt"
            // setting.
            boolean rightToLeft = this.rightToLeft.isSelected();
            boolean isRestrictedAccess = encrypt.isSelected();

            // Each caught failure is shown as a warning with the exception message. The wizard
            // list is refreshed only when the load call returns normally.
            try {
                controller.loadFiles(corpusName, delim, punc, stop, useHead, usePos, isTag, lang, mappings, isSegment, rightToLeft, isRestrictedAccess, callback);
                WizardPanel.resetCorporaList();
            } catch (FileNotFoundException e) {
                GUIUtils.showWarning("File does not exist: " + e.getMessage());
            } catch (IOException e) {
                GUIUtils.showWarning("Some error occurred when reading the file: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                GUIUtils.showWarning("Some error occurred when loading the file for corpus: " + e.getMessage());
            } catch (IllegalStateException e) {
                GUIUtils.showWarning("Illegal state detected: " + e.getMessage());
            }
        } else {
            try {
                controller.loadWordList(corpusName, callback);
                WizardPanel.resetCorporaList();
            } catch (FileNotFoundException e) {
                GUIUtils.showWarning("File does not exist: " + e.getMessage());
            } catch (IOException e) {
                GUIUtils.showWarning("Some error occurred when reading the file: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                GUIUtils.showWarning("Some error occurred when loading the file for corpus: " + e.getMessage());
            } catch (IllegalStateException e) {
                GUIUtils.showWarning("Illegal state detected: " + e.getMessage());
            }
        }

        // Runs after success and after a caught failure alike, so after a failed load the name has
        // to be entered again.
        nameField.setText("");

        // Repaints the lists so they show whatever state the controller and model now hold.
        corporaListPanel.repaint();
        filenameList.repaint();
        corpora.validate();
    }

    /**
     * Turns the escapes the user can type into control characters. Each regex matches a literal
     * backslash followed by the letter. Example: the seven typed characters space, \t, \n, \r
     * become the four characters space, tab, newline, carriage return. Other backslash pairs such
     * as \s are left unchanged.
     */
    private static String escapeUserInput(String input) {
        input = input.replaceAll("\\\\t", "\t");
        input = input.replaceAll("\\\\b", "\b");
        input = input.replaceAll("\\\\n", "\n");
        input = input.replaceAll("\\\\r", "\r");
        input = input.replaceAll("\\\\f", "\f");
        return input;
    }

    private void downloadCorpus() {
        // This panel is passed as listener. When the download ends, the "download-complete" case
        // expects the WebfileDownloader as the event source.
        DownloadFilesPopup popup = new DownloadFilesPopup(this, WebfileDownloader.DOWNLOAD_TYPE.CORPUS);
        GUIUtils.showCustomPopup(popup.getWindowTitle(), popup, null, SwingUtilities.getWindowAncestor(this), true, true, popup);
    }

    private void createCorpusFromWeb() {
        try {
            // If the popup's constructor throws FileNotFoundException, the exception is ignored
            // and no popup or message is shown.
            CreateCorpusFromWebPopup popup = new CreateCorpusFromWebPopup(this);
            GUIUtils.showCustomPopup(popup.getWindowTitle(), popup, null, SwingUtilities.getWindowAncestor(this), true, true, popup);
        } catch (FileNotFoundException ex) {
        }
    }
    
    private void downloadWordlist() {
        DownloadFilesPopup popup = new DownloadFilesPopup(this, WebfileDownloader.DOWNLOAD_TYPE.WORDLIST);
        GUIUtils.showCustomPopup(popup.getWindowTitle(), popup, null, SwingUtilities.getWindowAncestor(this), true, true, popup);
    }

    private void downloadScript() {
        // Script downloads come back through the same "download-complete" command.
        // downloadComplete uses the downloader's type to register them as scripts.
        DownloadFilesPopup popup = new DownloadFilesPopup(this, WebfileDownloader.DOWNLOAD_TYPE.SCRIPT);
        JDialog dialog = GUIUtils.showCustomPopup(popup.getWindowTitle(), popup, null);
        dialog.setModal(true);
        dialog.addWindowListener(popup);
    }

    /**
     * Scripts are registered at once. Corpus and word-list files are only queued, together with
     * their language and name, and the user still has to press load.
     */
    private void downloadComplete(WebfileDownloader dl) {
        String language = dl.getLanguage();
        String name = dl.getName();
        File[] downloads = dl.getDownloaded();
        if (dl.getType() == WebfileDownloader.DOWNLOAD_TYPE.SCRIPT) {
            for (File file : downloads) {
                // Each downloaded file becomes its own script and joins the registry, ready to be
                // chosen in the script activation popup.
                GroovyScript script = new GroovyScript();
                script.load(file);
                Scripts.registerScript(script);
            }
        } else {
            // Changing the combo selection fires item events. This updates which option rows are
            // shown and reloads catMappings for the download's language.
            tagger.setSelectedItem(language);
            nameField.setText(name);
            // Adds to the pending list that is already there, so files chosen earlier stay queued
            // next to the download.
            controller.addFiles(downloads);
            filenameList.setListData(controller.getNewCorpusList());
            filenameList.repaint();
        }
    }
    
    /**
     * Unlike downloadComplete, this clears the pending list first, so only the fetched pages are
     * queued under the corpus name from the popup.
     */
    private void downloadWebpagesCorpusComplete(CreateCorpusFromWebPopup popup) {
        File downloads[] = popup.getDownloadedCorpusPath().toFile().listFiles();
        nameField.setText(popup.getCorpusName());
        controller.clearFiles();
        controller.addFiles(downloads);
        filenameList.setListData(controller.getNewCorpusList());
        filenameList.repaint();
    }

    /**
     * Writes the corpus on a background worker so the event thread stays free during the write. A
     * null folder means the chooser was cancelled, and nothing is written.
     */
    private void saveCorpus(Corpus corpus, SaveConfig config, File out) {
        // A cancelled folder choice saves nothing, as before, and shows no warning.
        if (out == null) return;
        javax.swing.SwingWorker saveThread = new javax.swing.SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                FileIO.writeCorpus(corpus, config, out);
                return null;
            }

            @Override
            protected void done() {
                // get() throws the failure from doInBackground again, wrapped in an
                // ExecutionException, so the warning text carries the underlying exception's class
                // and message. done() runs on the event thread, where showing the dialog is
                // allowed.
                try {
                    get();
                } catch (Exception ex) {
                    Log.error("corpora", "Saving corpus failed", ex);
                    GUIUtils.showWarning("Some error occurred when saving the corpus: " + ex.getMessage());
                }
            }
        };
        saveThread.execute();
    }

    /**
     * Both files and folders can be picked, several at once. Folders are expanded, the results are
     * added to the pending list and the list view is refreshed from the controller.
     */
    private void promptFiles() {
        //opens File dialog
        JFileChooser chooser = new JFileChooser(defaultOpenFileDir);
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // The frame held by the tab panel is the dialog parent. When it is null, a new JFrame with
        // the application icon is used so the dialog still has an owner.
        javax.swing.JFrame parent = frame;
        if (frame == null) {
            parent = new javax.swing.JFrame();
            parent.setIconImage(GUISettingsManager.getImage("icons.frame"));
        }
        chooser.showOpenDialog(parent);
        File[] chosenFiles = chooser.getSelectedFiles();
        //import files in a directory and its subdirectories
        chosenFiles = recursiveExpansion(chosenFiles);
        controller.addFiles(chosenFiles);
        // The next dialog opens in the folder of the first file. For example, picking only the
        // folder /data/texts gives a first file inside it, so the next dialog starts in
        // /data/texts or one of its subfolders.
        if (chosenFiles.length > 0) {
            if (chosenFiles[0].getParent() != null) {
                defaultOpenFileDir = chosenFiles[0].getParent();
            }
        }

        filenameList.setListData(controller.getNewCorpusList());
        filenameList.repaint();
    }

    /**
     * Walks folders with an explicit stack rather than by recursion. Files named directly come
     * first in their given order, then the contents of folders, taken last-pushed first. An empty
     * input gives an empty array.
     */
    private File[] recursiveExpansion(File[] filesAndFolders) {
        ArrayList<File> files = new ArrayList<>();
        java.util.Stack<File> folders = new java.util.Stack<>();
        for (File f : filesAndFolders) {
            if (f.isDirectory()) {
                folders.push(f);
            } else {
                files.add(f);
            }
        }

        while (!folders.isEmpty()) {
            File next = folders.pop();
            // listFiles returns null when a folder cannot be read, and such folders are skipped.
            File[] children = next.listFiles();
            //unreadable folders are skipped
            if (children == null) {
                continue;
            }
            for (File f : children) {
                if (f.isDirectory()) {
                    folders.push(f);
                } else if (GUIUtils.FILE_FILTER.accept(f)) { //accept only files passing the import filter
                    files.add(f);
                }
            }
        }

        // Returns a new array sized to the files found, which the caller passes to the controller.
        File[] allFiles = new File[files.size()];
        allFiles = files.toArray(allFiles);
        return allFiles;
    }

    /**
     * Removes only the highlighted pending files. With nothing selected, the loop does nothing.
     */
    private void deleteSelectedFiles() {
        List<File> selectedFiles = filenameList.getSelectedValuesList();
        for (File f : selectedFiles) {
            controller.deleteFile(f);
        }
        filenameList.clearSelection();
        filenameList.repaint();
    }

    /**
     * Handles language changes from the combo box. A null language returns early and leaves the
     * rows and catMappings as they were.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (tagger.getLanguage() == null) {
            return;
        }

        // Runs for both the deselect and the select event of one change, so the grouping is
        // reloaded twice. Either way it ends with the new language's default.
        String lang = tagger.getSelectedItem().toString();
        //load POS category grouping for the selected language
        catMappings = Languages.getLanguage(lang).getPosCategories();

        // Visibility is set only on the select event, using three cases: unknown language, a
        // language that needs segmentation, and every other language.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (tagger.isUnknown()) {
                //hide tagger, POS and POS category assignment configuration if the language is unknown
                taggerLabel.setVisible(false);
                taggerCheckbox.setVisible(false);
                segmentLabel.setVisible(false);
                segmentCheckbox.setVisible(false);
                delimiterLabel.setVisible(true);
                wordSplitCharsField.setVisible(true);
                lemmaLabel.setVisible(false);
                pos.setVisible(false);
                posLabel.setVisible(false);
                tagset.setVisible(false);
                categories.setVisible(false);
                punctuationLabel.setVisible(true);
                punctuationCharsField.setVisible(true);
            } else if (tagger.shouldSegment()) {
                //segmentation options are only shown for languages that need segmentation
                taggerLabel.setVisible(true);
                taggerCheckbox.setVisible(true);
                segmentLabel.setVisible(true);
                segmentCheckbox.setVisible(true);
                delimiterLabel.setVisible(true);
                wordSplitCharsField.setVisible(true);
                lemmaLabel.setVisible(true);
                pos.setVisible(true);
                posLabel.setVisible(true);
                tagset.setVisible(true);
                categories.setVisible(true);
                punctuationLabel.setVisible(true);
                punctuationCharsField.setVisible(true);
            } else {
                // Known languages that need no segmentation: tagging and POS are shown and the
                // segmentation row is hidden. loadFiles therefore sends false for segmentation.
                taggerLabel.setVisible(true);
                taggerCheckbox.setVisible(true);
                segmentLabel.setVisible(false);
                segmentCheckbox.setVisible(false);
                delimiterLabel.setVisible(true);
                wordSplitCharsField.setVisible(true);
                lemmaLabel.setVisible(true);
                pos.setVisible(true);
                posLabel.setVisible(true);
                tagset.setVisible(true);
                categories.setVisible(true);
                punctuationLabel.setVisible(true);
                punctuationCharsField.setVisible(true);
            }
        }
    }

    /**
     * Proposes the label base plus one more than the highest number used in names that start with
     * "Corpus" and end with a digit. Example: names Corpus1, Corpus3 and Corpus 2b give the set
     * {1, 3}, because Corpus 2b does not end in a digit, so the suffix is 4. With no matches the
     * suffix is 1.
     */
    private String getNextCorpusName() {
        String base = GUISettingsManager.getString("labels.load.corpus_name");

        Set<String> names = GUISettingsManager.model.getAllUsedNames();
        Set<Integer> numbers = names.stream().filter(x -> x.startsWith("Corpus"))
                .filter(x -> x.matches("^.*\\d$"))
                .map(x -> {
                    // Takes the first run of digits, not the last. For example, Corpus12v3 counts
                    // as 12. A run too long for an int makes parseInt throw, and the exception
                    // leaves this method.
                    Pattern p = Pattern.compile("\\d+");
                    Matcher m = p.matcher(x);
                    if (m.find()) {
                        return Integer.parseInt(m.group());
                    }
                    return 0;
                })
                .collect(Collectors.toSet());

        // The filter uses the literal prefix "Corpus" while the proposed name starts with the
        // label from settings. Numbering follows that label only when the label itself starts with
        // "Corpus".
        int count = numbers.size() > 0 ? Collections.max(numbers) + 1 : 1;
        return base + count;
    }

    @Override
    public void update() {
        // Refreshes the list synchronously, so the list and the file view are rebuilt before this
        // call returns.
        refreshCorpusList();
    }

    private class filesRefresher extends java.lang.Thread {

        javax.swing.JList list = null;
        boolean alive = true;

        public filesRefresher(javax.swing.JList list) {
            this.list = list;
        }

        @Override
        public void run() {
        }

        public void kill() {
            this.alive = false;
        }
    }

    /**
     * Synchronized like both refresh variants, so two refreshes on this panel cannot run at once.
     */
    private synchronized void refreshCorpusList() {
        refreshCorpusListSync();
    }

    private synchronized void refreshCorpusListAsync() {
        if (corpusRefresher != null) {
            return;
        }

        corpusRefresher = new javax.swing.SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                DefaultListModel<String> corp = new DefaultListModel<>();

                Vector<String> names = loader.getPersistedCorporaNames();
                for (String wlName : GUISettingsManager.model.getWordListNames()) {
                    names.add(wlName);
                }
                Collections.sort(names);
                for (String each : names) {
                    if (!corp.contains(each)) {
                        corp.addElement(each);
                    }
                }
                corpora.setModel(corp);

                if (corpora.getSelectedValue() == null) {
                    Corpus c = GUISettingsManager.model.getCorpus();

                    ListModel<String> list = corpora.getModel();
                    List<String> slist = new ArrayList<>();

                    for (int i = 0; i < list.getSize(); i++) {
                        slist.add(list.getElementAt(i));
                    }

                    if (c != null && slist.contains(c.getName())) {
                        corpora.setSelectedValue(c.getName(), true);
                    } else {
                        corpora.setSelectedIndex(0);
                        corpora.ensureIndexIsVisible(0);
                    }
                }

                Corpus c = GUISettingsManager.model.getCorpus((String) corpora.getSelectedValue());
                if (c == null) {
                    files.setListData(new File[0]);
                } else {
                    files.setListData(c.getFiles());
                }

                return null;
            }

            @Override
            protected void done() {
                corpusRefresher = null;
                corpora.revalidate();
                corpora.repaint();
            }
        };

        javax.swing.SwingUtilities.invokeLater(corpusRefresher);
    }

    /**
     * Rebuilds the corpus list from persisted corpora plus word lists. setModel clears the JList
     * selection, which is why the old selection is read first and restored afterwards.
     */
    private synchronized void refreshCorpusListSync() {
        String selectedValue = corpora.getSelectedValue();
        System.out.println("### selectedValue: '" + selectedValue + "'");

        DefaultListModel<String> corp = new DefaultListModel<>();

        Vector<String> names = loader.getPersistedCorporaNames();
        for (String wlName : GUISettingsManager.model.getWordListNames()) {
            names.add(wlName);
        }
        // Sorting puts equal names next to each other. The contains check then keeps one of each,
        // so a name used by both a corpus and a word list appears once. Example: B, A plus A, C
        // gives A, B, C.
        Collections.sort(names);
        for (String each : names) {
            if (!corp.contains(each)) {
                corp.addElement(each);
            }
        }
        corpora.setModel(corp);

        // Keeps the user's selection when its name still exists. Otherwise the first row is
        // selected, and on an empty list setSelectedIndex(0) selects nothing.
        if (selectedValue != null && names.contains(selectedValue)) {
            System.out.println("### FOUND!");
            corpora.setSelectedValue(selectedValue, true);
        } else {
            System.out.println("### FOUND NOT!");
            corpora.setSelectedIndex(0);
            corpora.ensureIndexIsVisible(0);
        }

        // The file view follows the selection after the refresh. When the selected name has no
        // corpus, or nothing is selected, it is emptied.
        Corpus c = GUISettingsManager.model.getCorpus(corpora.getSelectedValue());
        if (c == null) {
            files.setListData(new File[0]);
        } else {
            files.setListData(c.getFiles());
        }

        // Clears the async guard here too, so a queued async refresh is not blocked by this
        // synchronous path.
        corpusRefresher = null;
        corpora.revalidate();
        corpora.repaint();
    }

    @Override
    public void modelUpdated() {
        update();
        nameField.setText(getNextCorpusName());
    }

    @Override
    public void activeCorpusChanged(Corpus selected) {
        // Selects and scrolls to the active corpus. A null corpus leaves the list as it is.
        if (selected != null) {
            corpora.setSelectedValue(selected.getName(), true);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // When the user selects a different corpus, update the File list accordingly
        Log.debug("corpora", "List selection: " + e);
        // Ignores events still being adjusted, so a drag across rows updates the file list only
        // once, for the final row.
        if (e.getValueIsAdjusting()) {
            return;
        }

        // When the selected name has no corpus, such as a plain word list, the file list keeps its
        // previous contents.
        Corpus corpus = GUISettingsManager.model.getCorpus(corpora.getSelectedValue());
        if (corpus != null) {
            files.setListData(corpus.getFiles());
        }

    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The popup shows the file in the row under the pointer, which becomes selected. The
        // cast needs the list to hold CorpusFile objects, as set from
        // Corpus.getFiles().
        if (e.getSource() == files) {
            if (GUIUtils.isRightClick(e) && e.getClickCount() == 1) {
                java.awt.Point loc = GUIUtils.getMouseLocation();
                int row = files.locationToIndex(e.getPoint());
                if (row >= 0) {
                    files.setSelectedIndex(row);
                }
                if (files.getSelectedIndex() >= 0) {
                    CorpusFile file = (CorpusFile) files.getSelectedValue();
                    Corpus active = GUISettingsManager.model.getCorpus(corpora.getSelectedValue());
                    GUIUtils.showCustomPopup("Text", new TextPopup(active, file), loc);
                }
            }
        }

        if (e.getSource() == corpora) {
            // A double left click makes the selected corpus the model's active corpus. When the
            // name has no corpus, the file list is emptied.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                //choose corpus as active
                Corpus corpus = GUISettingsManager.model.getCorpus(corpora.getSelectedValue());
                if (corpus == null) {
                    files.setListData(new Vector());
                } else {
                    GUISettingsManager.model.setActiveCorpus(corpus);
                }
            }
            else if (GUIUtils.isRightClick(e) && e.getClickCount() == 1) {
                
                String corpusName = corpora.getSelectedValue();
                Corpus corpus = GUISettingsManager.model.getCorpus(corpusName);
                
                if (corpus != null) {
                    // Corpora marked as restricted access only get a warning, and no save popup is
                    // shown.
                    if (corpus.isRestrictedAccess()) {
                        GUIUtils.showWarning("Saving is not available for corpora with restricted access.");
                    } else {
                        // The popup gets this panel as listener and later sends "save-corpus".
                        // Keeping it in savePopup lets that case read the corpus and its save
                        // settings.
                        savePopup = new CorpusSavePopup(corpus, this);
                        GUIUtils.showCustomPopup("Save corpus", savePopup);
                    }
                }
            }
        }
    }

    /**
     * Press, release, enter and exit need no handling; all actions start from completed clicks.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel advanced;
    private javax.swing.JPanel advancedHeader;
    private javax.swing.JSplitPane bottomSplit;
    private javax.swing.JButton browseButton;
    private javax.swing.JLabel browseLabel;
    private javax.swing.JButton browseWordlist;
    /**
     * Toggle button that opens and closes the POS grouping popup. It is hidden for unknown
     * languages, and loadFiles then passes no grouping at all.
     */
    private javax.swing.JToggleButton categories;
    /**
     * Names of stored corpora and word lists, sorted and listed once each, with single selection.
     * The selection decides what the file list shows.
     */
    private javax.swing.JList<String> corpora;
    private javax.swing.JPanel corporaListPanel;
    private javax.swing.JScrollPane corporaSP;
    private javax.swing.JButton deleteButton;
    private javax.swing.JButton deleteCorpusButton;
    private uk.ac.obtero.cass.lancsbox.gui.GCLabel delimiterLabel;
    private javax.swing.JButton downloadCorpus;
    /**
     * Opens the web-page corpus popup after the connection check. Its result arrives as
     * "download-webpagescorpus-complete".
     */
    private javax.swing.JButton createCorpus;
    private javax.swing.JLabel downloadLabel;
    private javax.swing.JLabel createLabel;
    private javax.swing.JButton downloadWordlist;
    /**
     * Hidden from users, but its state, set from settings at start-up, goes into every corpus load
     * as the restricted-access flag.
     */
    private javax.swing.JCheckBox encrypt;
    private javax.swing.JLabel encryptLabel;
    /**
     * Shows the controller's pending files. The helpers reset its data from getNewCorpusList after
     * each change to the pending list.
     */
    private javax.swing.JList<File> filenameList;
    private javax.swing.JScrollPane filenameSP;
    /**
     * Files of the selected corpus. The model fills it from Corpus.getFiles, and mouseClicked
     * casts the selected entry to CorpusFile.
     */
    private javax.swing.JList<File> files;
    private javax.swing.JPanel filesLeft;
    private javax.swing.JScrollPane filesSP;
    private javax.swing.JPanel filesright;
    private javax.swing.JLabel languageLabel;
    private javax.swing.JPanel leftPan;
    private uk.ac.obtero.cass.lancsbox.gui.GCLabel lemmaLabel;
    private javax.swing.JButton loadButton;
    /**
     * Name for the next load. loadFiles clears it after each attempt, and modelUpdated refills it
     * with a newly proposed name.
     */
    private javax.swing.JTextField nameField;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JLabel optionsHeaderLabel;
    /**
     * Tick box for including POS groups. It is passed to the load only while visible, which means
     * only for languages not marked unknown.
     */
    private javax.swing.JCheckBox pos;
    private uk.ac.obtero.cass.lancsbox.gui.GCLabel posLabel;
    /**
     * Holds punctuation as typed escape text. It is unescaped only when a corpus is loaded.
     */
    private javax.swing.JTextField punctuationCharsField;
    private uk.ac.obtero.cass.lancsbox.gui.GCLabel punctuationLabel;
    private javax.swing.JButton resetTokeniser;
    private javax.swing.JPanel rightPan;
    /**
     * Shown only when the global right-to-left setting is above zero. Its state is passed to every
     * corpus load whether shown or not.
     */
    private javax.swing.JCheckBox rightToLeft;
    private javax.swing.JLabel rightToLeftLabel;
    private javax.swing.JButton scriptDownload;
    private javax.swing.JLabel scriptLabel;
    private javax.swing.JButton scriptReview;
    /**
     * Toggle button for the script activation popup. Scripts chosen there become the global active
     * set checked before corpus loads.
     */
    private javax.swing.JToggleButton scriptUse;
    private javax.swing.JCheckBox segmentCheckbox;
    private uk.ac.obtero.cass.lancsbox.gui.GCLabel segmentLabel;
    /**
     * Sentence delimiters, passed to the load exactly as typed, with no escape processing.
     */
    private javax.swing.JTextField sentenceField;
    private javax.swing.JLabel sentenceLabel;
    private javax.swing.JSplitPane splitPanel;
    /**
     * Language chooser. Its selection sets which option rows are shown, the default POS grouping
     * and the tagger model named in the load.
     */
    private TaggerComboBox tagger;
    private javax.swing.JCheckBox taggerCheckbox;
    private uk.ac.obtero.cass.lancsbox.gui.GCLabel taggerLabel;
    private javax.swing.JButton tagset;
    private javax.swing.JSplitPane topSplit;
    /**
     * Token delimiters as typed escape text. escapeUserInput turns them into real whitespace when
     * a corpus is loaded.
     */
    private javax.swing.JTextField wordSplitCharsField;
    // End of variables declaration//GEN-END:variables
}
