package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialogExt;
import uk.ac.obtero.cass.lancsbox.common.SwingHelper;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.load.CorpusFromWebResourceWorker;

public class CreateCorpusFromWebPopup extends JPanel implements ActionListener, MouseListener, WindowListener {
    /**
     * Computed once at class load and always ends with a separator, because file names are
     * appended to it by plain concatenation.
     */
    public static final String WORKING_DIR = getWorkingFolder();
    public static final String USERHEURISTICSPATTERNS_FILE = "userHeuristics.txt";
    
    private List<String> urlList = new ArrayList<>();
    
    // The actionListener of the GUI where this popup is called, notified
    // once the download is complete.
    private ActionListener ui;
    
    // The JDialog instance in which popup is called.
    private JDialog dialogCaller;
    
    // Main UI components
    private javax.swing.JLabel corpusNameLabel;
    private javax.swing.JTextField corpusNameTextfield;

    private javax.swing.JLabel urlListLabel;
    private javax.swing.JScrollPane urlListScrollPane;
    private javax.swing.JTextPane urlListTextPane;
    
    private javax.swing.JLabel maxPagesLabel;
    private javax.swing.JSpinner maxPagesNbSpinner;
    private javax.swing.JLabel maxLevelsLabel;
    private javax.swing.JSpinner maxLevelsNbSpinner;
    
    private javax.swing.JLabel allowExternalToDomainLabel;
    private javax.swing.JCheckBox allowExternalToDomainCheckbox;
    
    private javax.swing.JLabel useHeuristicsLabel;
    private javax.swing.ButtonGroup heuristicsRadiosGroup;
    private javax.swing.JRadioButton noHeuristicsRadio;
    private javax.swing.JRadioButton pageHeuristicsRadio;
    private javax.swing.JRadioButton dateHeuristcsRadio;
    private javax.swing.JPanel heuristicsRadiosPanel;
    
    private javax.swing.JLabel minValHeuristicsLabel;
    private javax.swing.JSpinner minValHeuristicSpinner;
    private javax.swing.JLabel maxValHeuristicsLabel;
    private javax.swing.JSpinner maxValHeuristicSpinner;
    private javax.swing.JLabel heuristicsPatternsSummaryLabel;
    private javax.swing.JLabel heuristicsPatternsDetailsLabel;
    private javax.swing.JPanel heuristicsDetailsPanel;

    private javax.swing.JButton createButton;
    /**
     * Creates the popup, after making sure the working folder exists.
     */
    public CreateCorpusFromWebPopup(ActionListener ui) throws FileNotFoundException {
        // Throwing here stops callers from showing a popup whose log and pattern files could not
        // be written.
        if(!checkAndCreateWorkingDir())
            throw new FileNotFoundException("Cannot create working folders.");
        initComponents();
        
        this.ui = ui;
    }


    /*
        UI HELPERS
    */
    
    private static final String getWorkingFolder(){
        String workingFolder = GUISettingsManager.getPath("webcorpus.download.logfolder", "./resources/web");
        // Example: "./resources/web" becomes "./resources/web/", while a value already ending in
        // "/" or "\" is kept as is.
        return (workingFolder.endsWith("/") || workingFolder.endsWith("\\")) ? workingFolder : workingFolder+"/";
    }

    /**
     * Returns the window title of this tool popup to be used by another UI as
     * title.
     * @return 
    */
    public String getWindowTitle() {
        return "Create Corpus";
    }
    
    /*
        FORM CREATION
        Region of this file where components are added to this JPanel and given specific attributes.
    */
    
    /**
     * Initiate the form components and add actionlistener.
    */
    private void initComponents() {

        // Name of the corpus created by this tool to be used in the UI
        corpusNameLabel = new javax.swing.JLabel("Corpus name");
        corpusNameTextfield = new javax.swing.JTextField();
        corpusNameTextfield.setMinimumSize(new Dimension(200, 20));
        corpusNameTextfield.setToolTipText("Choose a name for the corpus you want to create here. If that corpus exists, new files will be added.");

        // URL list to retrieve text files from the web.
        urlListLabel = new javax.swing.JLabel("Enter URLs (1 per line)");
        urlListTextPane = new javax.swing.JTextPane();
        urlListTextPane.setToolTipText("Add 1 URL per line.");
        urlListScrollPane = new javax.swing.JScrollPane(urlListTextPane);
        urlListScrollPane.setMinimumSize(new Dimension(800, 200));
        
        // Maximum pages to be retrieved (useful not to retrieve big websites).
        maxPagesLabel = new javax.swing.JLabel("Maximum pages");
        // Starts at 100, with a minimum of 10 and steps of 10. validateInput warns above 500.
        maxPagesNbSpinner = new javax.swing.JSpinner(new SpinnerNumberModel(100, 10, Integer.MAX_VALUE, 10));
        maxPagesNbSpinner.setMinimumSize(new Dimension(200, 20));
        maxPagesNbSpinner.setToolTipText("Maximum number of total pages that will be retrieved from this request process.");
        
        // Max exploration depth to find child pages. By default, set to 2 to 
        // retrieve the child pages of the inserted URLs.
        maxLevelsLabel = new javax.swing.JLabel("Maximum levels");
        maxLevelsNbSpinner = new javax.swing.JSpinner(new SpinnerNumberModel(2, 1, 10, 1));
        maxLevelsNbSpinner.setMinimumSize(new Dimension(200, 20));
        maxLevelsNbSpinner.setToolTipText("Maximum level depth to follow links in this request process. Level 1 is the level of the inserted URLs.");
        // External-domain links only matter when links are followed, so the checkbox is shown only
        // above level 1, where level 1 is the entered URLs. The listener runs after
        // initComponents, once the checkbox is assigned.
        maxLevelsNbSpinner.addChangeListener(e -> {
            boolean checkSubLevels = (int) ((JSpinner) e.getSource()).getValue() > 1;
            allowExternalToDomainCheckbox.setVisible(checkSubLevels);
            allowExternalToDomainLabel.setVisible(checkSubLevels);
        });
        
        // Checkbox for the user to say whether they allow the retriever to go
        // beyond the root path of the given URLs if found as anchors elements.
        allowExternalToDomainLabel = new javax.swing.JLabel("Allow external links retrieval");
        allowExternalToDomainCheckbox = new javax.swing.JCheckBox();
        allowExternalToDomainCheckbox.setSelected(false);
        allowExternalToDomainCheckbox.setMargin(new Insets(0, -2, 0, 0)); 
        allowExternalToDomainCheckbox.setToolTipText("External links are URLs not matching the first part of the URL.");
        
        // Radio buttons to let the user choose the type of URL search heuristics.
        useHeuristicsLabel = new javax.swing.JLabel("Heuristics settings");
        heuristicsRadiosGroup = new javax.swing.ButtonGroup();
        heuristicsRadiosPanel = new javax.swing.JPanel();
        noHeuristicsRadio = new javax.swing.JRadioButton("None", true);
        // All three radios share one command, so actionPerformed recomputes the whole heuristics
        // panel from whichever radio is selected.
        noHeuristicsRadio.setActionCommand("update-heuristics-radio");
        noHeuristicsRadio.addActionListener(this);
        pageHeuristicsRadio = new javax.swing.JRadioButton("Page number");
        pageHeuristicsRadio.setActionCommand("update-heuristics-radio");
        pageHeuristicsRadio.addActionListener(this);
        dateHeuristcsRadio = new javax.swing.JRadioButton("Date");
        dateHeuristcsRadio.setActionCommand("update-heuristics-radio");
        dateHeuristcsRadio.addActionListener(this);
        
        // Configure the inputs of the heuristics details, which will be filled
        // depending on the type of search heuristic selected by the user.
        minValHeuristicsLabel = new javax.swing.JLabel("Value matching URL");
        minValHeuristicsLabel.setEnabled(false);
        maxValHeuristicsLabel = new javax.swing.JLabel("Maximum value");
        maxValHeuristicsLabel.setEnabled(false);
        minValHeuristicSpinner = new JSpinner();
        minValHeuristicSpinner.setEnabled(false);
        maxValHeuristicSpinner = new JSpinner();
        maxValHeuristicSpinner.setToolTipText("For numeric heuristics, -1 means no maximum: the tool will stop when no page is found.\nFor dates, similar behaviour is obtained by using a future date.");
        maxValHeuristicSpinner.setEnabled(false);
        
        heuristicsPatternsSummaryLabel = new javax.swing.JLabel("Patterns");
        heuristicsPatternsSummaryLabel.setEnabled(false);
        // Clickable summary of the patterns, opening the patterns details popup
        heuristicsPatternsDetailsLabel = new javax.swing.JLabel(HeuristicsPatternsProvider.getPatternsAsCSV()); 
        heuristicsPatternsDetailsLabel.setPreferredSize(new Dimension(250, heuristicsPatternsDetailsLabel.getHeight()));
        Font font = heuristicsPatternsDetailsLabel.getFont();
        Map attributes = font.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        heuristicsPatternsDetailsLabel.setFont(font.deriveFont(attributes));
        heuristicsPatternsDetailsLabel.setForeground(Color.blue);
        heuristicsPatternsDetailsLabel.setToolTipText("Click to check details and add your own patterns.");
        heuristicsPatternsDetailsLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        heuristicsPatternsDetailsLabel.addMouseListener(this);
        heuristicsPatternsDetailsLabel.setEnabled(false);
        
        heuristicsDetailsPanel = new javax.swing.JPanel();
        heuristicsDetailsPanel.setBackground(new java.awt.Color(230, 230, 230));
                
        // Main button of this form, which will trigger validation and send
        // the valid input to the worker for corpus creation.
        createButton = new javax.swing.JButton("Create corpus");
        createButton.addActionListener((evt) -> createActionPerformed());

        // Add the components to the active JPanel
        setLayout(new net.miginfocom.swing.MigLayout("", "", "[center][center][center][center][center][center][center][center]"));

        add(corpusNameLabel);
        add(corpusNameTextfield, "w 100%, span, wrap");

        add(urlListLabel, "wrap");
        add(urlListScrollPane, "w 100%, h 100%, span, wrap");

        add(maxPagesLabel);
        add(maxPagesNbSpinner, "w 100%");
        add(maxLevelsLabel);
        add(maxLevelsNbSpinner, "w 100%");
        add(allowExternalToDomainLabel);
        add(allowExternalToDomainCheckbox, "wrap");

        // Add radio buttons and labels for the inputs
        add(useHeuristicsLabel, "gaptop 10");
        heuristicsRadiosGroup.add(noHeuristicsRadio);
        heuristicsRadiosGroup.add(pageHeuristicsRadio);
        heuristicsRadiosGroup.add(dateHeuristcsRadio);
        heuristicsRadiosPanel.add(noHeuristicsRadio);
        heuristicsRadiosPanel.add(pageHeuristicsRadio);
        heuristicsRadiosPanel.add(dateHeuristcsRadio);
        add(heuristicsRadiosPanel, "span, wrap, gaptop 10");
        
        // Add the heuristic details panel directly below the heuristics radios
        // with mig layout to get rows of 2 columns (filter col, value col)
        heuristicsDetailsPanel.setLayout(
                new net.miginfocom.swing.MigLayout("", "", "[center][center][center]")); //first row for min value, second row for max val, third for filter summary
        heuristicsDetailsPanel.add(minValHeuristicsLabel);
        heuristicsDetailsPanel.add(minValHeuristicSpinner, "w 250, wrap");
        heuristicsDetailsPanel.add(maxValHeuristicsLabel);
        heuristicsDetailsPanel.add(maxValHeuristicSpinner, "w 250, wrap");
        heuristicsDetailsPanel.add(heuristicsPatternsSummaryLabel);
        heuristicsDetailsPanel.add(heuristicsPatternsDetailsLabel, "wmin 250");
        
        add(heuristicsDetailsPanel, "span, w 100%, wrap");
        
        add(createButton, "span, align 50% 50%, gaptop 5");
    }
    
    
    /**
     * Returns the path to the folder where a corpus will be created. This path
     * is provided through the settings file by "downloads.corpora" resource key.
     * This path does not check nor create the corresponding folder.
     * @return 
     */
    public Path getDownloadedCorpusPath(){
        // The trimmed corpus name is used as is, so the path is only meaningful after
        // validateInput has checked the name.
        return Paths.get(GUISettingsManager.getString("downloads.corpora", "resources/downloads/corpora")+"/"+getCorpusName()+"/");
    }
    
    /**
     * Returns the name of the corpus given to this tool. Note this does not
     * mean this corpus already exists or has been created.
     * @return 
     */
    public String getCorpusName(){
        return corpusNameTextfield.getText().trim();
    }
    
    /*
        USER INPUT VALIDATION
    */
    
    /**
     * Whether the input of the user to create a corpus is valid and can be properly handled
     * based on the existing files in the resources folders and business rules.
    */
    private boolean validateInput() {
        boolean hasWarning = false;
        boolean hasError = false;
        boolean ignoreWarnings = true;
        String validationProblemMessage = "";
        // An always-on-top frame is used as the parent so the validation dialogs are not hidden
        // behind other windows.
        JFrame mockFrame = new JFrame();
        mockFrame.setAlwaysOnTop(true);
        
        // URLs
        String allUrls = urlListTextPane.getText().trim();
        if(allUrls.length()==0){
            validationProblemMessage += "\n   - provide at least 1 url.";
            hasError = true;
        }
        
        // Name of the corpus for the system to create
        String corpusName = getCorpusName();
        if(corpusName.length()==0){
            validationProblemMessage += "\n   - corpus name cannot be empty.";
            hasError = true;
        } else if(!corpusName.matches("[^\\\\/:*?\"<>|.]*")){
            validationProblemMessage += "\n   - corpus name cannot contain the following characters: \\ : * ? \" < > | .";
            hasError = true;
        } else if(Files.isDirectory(getDownloadedCorpusPath())){
            // Declining to reuse an existing folder returns at once, before the other checks run.
            if(!GUIUtils.showBooleanConfirm("A corpus \""+corpusName+"\" already exists. Do you wish to add new files to the same folder?", "Existing corpus folder", mockFrame))
                return false;
        }
        
        // Verify the heuristics inputs: the minimum value must not exceed the maximum value
        if(pageHeuristicsRadio.isSelected() && (int) maxValHeuristicSpinner.getValue() != -1 && (int) minValHeuristicSpinner.getValue() > (int) maxValHeuristicSpinner.getValue()){
            // Skipped when the page maximum is -1, which means no upper bound. Dates have no such
            // value, so a future maximum date is used instead.
            validationProblemMessage += "\n   - page heuristics minimum value must be smaller than the maximum value (except for -1).";
            hasError = true;
        } else if(dateHeuristcsRadio.isSelected() && ((Date) minValHeuristicSpinner.getValue()).compareTo((Date) maxValHeuristicSpinner.getValue()) > 0){
            validationProblemMessage += "\n   - date heuristics minimum date must be earlier than the maximum date.";
            hasError = true;
        }
        
        // At this stage, if the form has errors, they are all fatal and the corpus cannot be made
        // without changing the user input.
        if(hasError){
            GUIUtils.showError("First fix the following error(s) to create a corpus:"
                    +validationProblemMessage, null, mockFrame);
            return false;
        }
        
        // Send warnings to dialog to let the user decide to change the input
        // or not (at the risk of bad results).
        if((int) maxPagesNbSpinner.getValue() > 500){
            // Assignment rather than append is used because any error has already returned, so the
            // message only holds earlier text when errors stop here.
            validationProblemMessage = "\n   - the number of pages is quite high, retrieving the data may take time";
            hasWarning = true;
        }

        if(hasWarning)
            ignoreWarnings = GUIUtils.showWarning("The following warning(s) have been raised:"
                    +validationProblemMessage+"\n\nDo you still want to continue?", null, mockFrame, 0);
            
        // False when there are errors or when the user rejects the warnings.
        return !hasError && (!hasWarning || ignoreWarnings);
    }
    
    /**
     * Button action run the formatting of inputs before passing it to the
     * downloader and showing progress.
     */
    private void createActionPerformed() {
        // When button is clicked, first validate the user input.
        if(validateInput()){
            // Split URLs and pre-process them individually with trim and add
            // to a list for handling by subsequent steps.
            List<String> urlsList = Arrays.stream(urlListTextPane.getText().split("\\R"))
                    .distinct()
                    .filter(s -> s.trim().length()>0)
                    .map(s -> s.trim())
                    .collect(Collectors.toList());

            // Create a corpus from the popup information and download it.
            ProgressDialog progressDialog = new ProgressDialogExt(ObteroBox.getGlobalUI(), "Creating corpus...");
            progressDialog.setVisibleDelayed("Downloading...", 500);
            progressDialog.setIndeterminate(true);

            // Inside the anonymous worker, "this" is the worker, so the popup is captured here to
            // be the event source.
            CreateCorpusFromWebPopup thisPopup = this;
            // Date radio passes a Date pair, page radio an int pair, and None passes null, which
            // findMatchURLPattern treats as no heuristics. Example log path:
            // "./resources/web/news_20210309143005.log", built with "uuuu" as the java.time year.
            SwingWorker corpusFromWebResourceWorker = new CorpusFromWebResourceWorker(
                    getCorpusName(),
                    urlsList,
                    allowExternalToDomainCheckbox.isSelected(),
                    (int) maxLevelsNbSpinner.getValue(),
                    (int) maxPagesNbSpinner.getValue(),
                    dateHeuristcsRadio.isSelected() ? new HeuristicsDetails((Date) minValHeuristicSpinner.getValue(),
                        (Date) maxValHeuristicSpinner.getValue())
                        : (pageHeuristicsRadio.isSelected() ? new HeuristicsDetails((int) minValHeuristicSpinner.getValue(),
                        (int) maxValHeuristicSpinner.getValue()) : null),
                    progressDialog,
                    Paths.get(WORKING_DIR+getCorpusName()+"_"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss"))+".log"),
                    getDownloadedCorpusPath()) {
                @Override
                protected void done() {
                    // The popup window is already disposed when this runs, so only the captured ui
                    // listener is notified, with the "download-webpagescorpus-complete" command.
                    super.done();
                    // First close the progressDialog
                    progressDialog.dispose();
                    
                    // Notify the calling GUI that the download is complete
                    SwingHelper.maybeInvokeLater(() -> {
                        CreateCorpusFromWebPopup.this.ui.actionPerformed(new ActionEvent(
                            thisPopup,
                            1,
                            "download-webpagescorpus-complete"
                        ));
                    });
                }
            };
            
            // Run download here
            corpusFromWebResourceWorker.execute();
            
            // Close the popup
            SwingUtilities.getWindowAncestor(this).dispose();
        }
    }
    
    /**
     * Handle action coming from the radio buttons (page/date heuristic) events
     * to change the min and max values fields and their labels accordingly.
     * @param e 
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equals("update-heuristics-radio")){
            boolean useHeuristics = !noHeuristicsRadio.isSelected();
            boolean isDateHeuristics = dateHeuristcsRadio.isSelected();

            minValHeuristicsLabel.setEnabled(useHeuristics);
            minValHeuristicSpinner.setEnabled(useHeuristics);
            // Fresh models are set on every radio change, so earlier values are reset. Page
            // minimum starts at 1, and page maximum starts at -1, which means no maximum.
            minValHeuristicSpinner.setModel(isDateHeuristics ? new SpinnerDateModel() 
                    : new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
            maxValHeuristicsLabel.setEnabled(useHeuristics);
            maxValHeuristicSpinner.setEnabled(useHeuristics);

            maxValHeuristicSpinner.setModel(isDateHeuristics ? new SpinnerDateModel() 
                    : new SpinnerNumberModel(-1, -1, Integer.MAX_VALUE, 1));
            
            heuristicsPatternsSummaryLabel.setEnabled(useHeuristics);
            heuristicsPatternsDetailsLabel.setEnabled(useHeuristics);
            
            // The editor must be replaced to match the new model, because JSpinner.DateEditor
            // requires a SpinnerDateModel. Dates are shown as yyyy-MM-dd.
            if(isDateHeuristics){
                SimpleDateFormat model = new SimpleDateFormat("yyyy-MM-dd");
                minValHeuristicSpinner.setEditor(new JSpinner.DateEditor(minValHeuristicSpinner, model.toPattern()));
                maxValHeuristicSpinner.setEditor(new JSpinner.DateEditor(maxValHeuristicSpinner, model.toPattern()));
            } else {
                minValHeuristicSpinner.setEditor(new JSpinner.NumberEditor(minValHeuristicSpinner));
                maxValHeuristicSpinner.setEditor(new JSpinner.NumberEditor(maxValHeuristicSpinner));
            }
        }
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
		// A disabled JLabel still receives mouse events, so the enabled check keeps the patterns
		// popup closed while heuristics are off.
		if(e.getSource() == heuristicsPatternsDetailsLabel && heuristicsPatternsDetailsLabel.isEnabled()) {
            HeuristicsPatternsProvider.showDetailsPopup(dialogCaller);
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

    @Override
    public void windowOpened(WindowEvent e) {
        // dialogCaller stays null until this popup is registered as a listener on its dialog and
        // the dialog opens. The cast assumes that source is a JDialog.
        dialogCaller = (JDialog) e.getSource();
    }

    @Override
    public void windowClosing(WindowEvent e) {}

    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowIconified(WindowEvent e) {}

    @Override
    public void windowDeiconified(WindowEvent e) {}

    @Override
    public void windowActivated(WindowEvent e) {}

    @Override
    public void windowDeactivated(WindowEvent e) {}
    
    // Provides the heuristics patterns and the URL increment helpers to other objects
    public static class HeuristicsPatternsProvider {
        public static final String PAGE_TOKEN = "{page}";
        /**
         * Every token is wrapped in braces, so none is a substring of another: "{m}" does not
         * occur in "{mm}", nor "{yy}" in "{yyyy}".
         */
        public enum DateToken {
                DATE_LONG_YEAR_TOKEN("{yyyy}"),
                DATE_SHORT_YEAR_TOKEN("{yy}"),
                DATE_2DIGIT_MONTH_TOKEN("{mm}"),
                DATE_1OR2DIGIT_MONTH_TOKEN("{m}"),
                DATE_LONG_ENG_MONTH_TOKEN("{MM}"),
                DATE_SHORT_ENG_MONTH_TOKEN("{M}"),
                DATE_2DIGIT_DAY_TOKEN("{dd}"),
                DATE_1OR2DIGIT_DAY_TOKEN("{d}");
                
                final String token;
                private DateToken(String token){
                    this.token = token;
                }
        }
        // Lowercase English month names, short and long
        public final static List<String> shortEnglishMonthsList = Collections.unmodifiableList(Arrays.asList("jan", "feb", "mar", "apr",
                "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"));
        /**
         * Both lists are indexed by month minus 1 and must keep January to December order.
         */
        public final static List<String> longEnglishMonthsList = Collections.unmodifiableList(Arrays.asList("january", "february", "march", "april",
                "may", "june", "july", "august", "september", "october", "november", "december"));
        
        // Application-defined URL patterns for page numbers and dates.
        private final static List<String> appPatternList = Collections.unmodifiableList(Arrays.asList("^.*(\\?|&)page="+PAGE_TOKEN+"(&.*$|$)", //exact param name
                                        "^.*(\\?|&)pg="+PAGE_TOKEN+"(&.*$|$)",
                                        "^.*\\/page\\/"+PAGE_TOKEN+"(\\/.*$|$)",
                                        "^.*\\/"+DateToken.DATE_LONG_YEAR_TOKEN.token+"\\/"+DateToken.DATE_2DIGIT_MONTH_TOKEN.token+"\\/"+DateToken.DATE_2DIGIT_DAY_TOKEN.token+"(\\/.*$|$)", 
                                        "^.*\\/"+DateToken.DATE_LONG_YEAR_TOKEN.token+"\\/"+DateToken.DATE_SHORT_ENG_MONTH_TOKEN.token+"\\/"+DateToken.DATE_2DIGIT_DAY_TOKEN.token+"(\\/.*$|$)"
                                        ));
        //Supplier for user pattern list as it can be updated during the session but does not
        // have to be updated at every iteration.
        private final static Supplier<List<String>> userPatternListSupplier = () -> {
            // The user file is reread on every get(), so patterns saved from the details popup are
            // used by the next match. A missing or unreadable file yields an empty list, and a
            // read failure is also logged.
            List<String> res = null;
            Path filePath = Paths.get(WORKING_DIR + USERHEURISTICSPATTERNS_FILE);
            if(Files.exists(filePath))
                try {
                    res = Files.readAllLines(filePath);
                } catch (IOException e) {
                    String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss"));
                    FileIO.appendLogEntry(Paths.get(WORKING_DIR+"generic.log"),now+"\tCould not access the user patterns file.\n");
                }
            return res==null ? new ArrayList<>() : res;
        };

        static String getPatternsAsCSV(){
            // Built once, when the summary label is created, so the label text does not follow
            // later edits to the user patterns.
            return String.join(", ", appPatternList)+", "+String.join(", ", userPatternListSupplier.get());
        }

        static void showDetailsPopup(JDialog parent){
            HeuristicsPatternsPopup popup = new HeuristicsPatternsPopup();
            GUIUtils.showCustomPopup(
                popup.getWindowTitle(), popup, null, parent, true, true, popup
            );
        } 

        /**
         * 
         * @param url url to apply patterns to which must match the pattern to be returned
         * @param heuristicsDetails the heuristics details (page or date).
         * @return the first pattern matching the URL, empty if not found
         */
        public static String findMatchURLPattern(final String url, final HeuristicsDetails heuristicsDetails) {
            // Returns "" when heuristics are off. Otherwise it returns the first pattern whose
            // minimum-value form matches the whole URL.
            if(heuristicsDetails==null || (!heuristicsDetails.isDateOn && !heuristicsDetails.isPageOn))
                return "";

            // Page mode keeps only patterns containing {page}, and date mode keeps only those
            // without it. App patterns are added before user patterns, so they win when both
            // match.
            List<String> potentialPatterns = new ArrayList<>();
            appPatternList.forEach(s -> {
                if(heuristicsDetails.isPageOn ? s.contains("{page}") : !s.contains("{page}"))
                    potentialPatterns.add(s);
            });
            userPatternListSupplier.get().forEach(s -> {
                if(heuristicsDetails.isPageOn ? s.contains("{page}") : !s.contains("{page}"))
                potentialPatterns.add(s);
            });

            String matchPattern = "";
            int potentialPatternsSize = potentialPatterns.size();

            //Detect valid page values
            if(heuristicsDetails.isPageOn())
                for(int index=0;index<potentialPatternsSize;index++){
                    // The page token becomes "0*" plus the minimum page, so a minimum of 1 matches
                    // "page=1" and "page=001". The entered URL must therefore show the minimum
                    // value itself.
                    if(url.matches(potentialPatterns.get(index).replace(PAGE_TOKEN, "0*"+heuristicsDetails.minPageVal))){
                        matchPattern = potentialPatterns.get(index);
                        break;
                    }
                }

            if(heuristicsDetails.isDateOn()){
                Date minDate = heuristicsDetails.minDateVal;
                Calendar cal = Calendar.getInstance();
                cal.setTime(minDate);
                String yearIntStr = Integer.valueOf(cal.get(Calendar.YEAR)).toString();
                // Calendar.MONTH is zero-based, so +1 gives 1 to 12, and the month-name lookups
                // subtract 1 again.
                String monthIntStr = Integer.valueOf(cal.get(Calendar.MONTH) + 1).toString();
                String dayIntStr = Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).toString();
    
                //Replace the date tokens by the minimum date values and match the URL
                for (int index=0;index<potentialPatternsSize;index++) {
                    // Each token becomes the minimum date's value. The "0?" forms of {m} and {d}
                    // accept "3" or "03". The braces keep any token from being a substring of
                    // another, so the replacement order cannot corrupt a longer token.
                    String validPatternRegex = potentialPatterns.get(index)
                                                .replace(DateToken.DATE_SHORT_YEAR_TOKEN.token, yearIntStr.substring(2))
                                                .replace(DateToken.DATE_LONG_YEAR_TOKEN.token, yearIntStr)
                                                .replace(DateToken.DATE_1OR2DIGIT_MONTH_TOKEN.token, (monthIntStr.length()>1 ? monthIntStr : "0?"+monthIntStr))
                                                .replace(DateToken.DATE_2DIGIT_MONTH_TOKEN.token, (monthIntStr.length()>1 ? monthIntStr : "0"+monthIntStr))
                                                .replace(DateToken.DATE_SHORT_ENG_MONTH_TOKEN.token, shortEnglishMonthsList.get(Integer.parseInt(monthIntStr)-1))
                                                .replace(DateToken.DATE_LONG_ENG_MONTH_TOKEN.token, longEnglishMonthsList.get(Integer.parseInt(monthIntStr)-1))
                                                .replace(DateToken.DATE_1OR2DIGIT_DAY_TOKEN.token, (dayIntStr.length()>1 ? dayIntStr : "0?"+dayIntStr))
                                                .replace(DateToken.DATE_2DIGIT_DAY_TOKEN.token, (dayIntStr.length()>1 ? dayIntStr : "0"+dayIntStr));
                    if(url.matches(validPatternRegex)) {
                        // The raw pattern with its tokens is returned, not the substituted regex,
                        // so the increment methods can substitute later values.
                        matchPattern = potentialPatterns.get(index);
                        break;
                    }
                }
            }

            return matchPattern;
        }

        /**
         * Get URL string incremented by 1 at page token.
         * @param url The url to convert to an incremented string version
         * @param pattern the pattern regex used by this URL.
         * @param currPage Current page of this URL
         * @return the incremented url, or a dummy url if the URL does not match
         */
        public static String incrementURLPagePattern(final String url, final String pattern, int currPage) {
            // The pattern must contain PAGE_TOKEN, because with indexOf at -1 the substring below
            // throws. Example: ^.*(\?|&)page={page}(&.*$|$) on ".../list?page=3&s=a" with currPage
            // 3 gives ".../list?page=4&s=a".
            int pageTokenIndex = pattern.indexOf(PAGE_TOKEN);
            boolean tokenEndsPattern = pattern.endsWith(PAGE_TOKEN);
            int groupParenthesisBeforeToken = findPatternGroupParenthesisCount(pattern.substring(0,pageTokenIndex));
            int groupParenthesisAfterToken = findPatternGroupParenthesisCount(pattern.substring(pageTokenIndex+PAGE_TOKEN.length()));
            // The URL is split into prefix, the current page number matched literally, and suffix.
            // Leading zeros in the URL are therefore not matched here, unlike in
            // findMatchURLPattern.
            String splitRegex = "("+pattern.substring(0, pageTokenIndex)+")("+currPage+")"+(tokenEndsPattern ? "" : "("+pattern.substring(pageTokenIndex+PAGE_TOKEN.length())+")");
            
            Matcher matcher = Pattern.compile(splitRegex).matcher(url);
            // The prefix and the suffix each hold one group of their own, so the expected count is
            // 2 or 3 plus those. For the example above it is 3+1+1 = 5.
            if(matcher.matches() && matcher.groupCount() == (tokenEndsPattern ? 2+groupParenthesisBeforeToken+groupParenthesisAfterToken
                    : 3+groupParenthesisBeforeToken+groupParenthesisAfterToken)){
                // The suffix is group 3 shifted by the prefix's inner groups, so in the example it
                // is group 4, not group 3.
                return matcher.group(1)+(currPage+1)+
                        (tokenEndsPattern ? "" : matcher.group(3+groupParenthesisBeforeToken));
            } else 
                return "http://dummy-url-from-ObteroBox-CreateCorpusFromWebPopup.incrementURLPagePattern";
        }
        
        /**
         * Get URL string incremented by 1 day at date tokens, whatever the
         * number of date tokens is.
         * @param url the URL to increment.
         * @param pattern the pattern being followed by this URL (must contain at least one date token).
         * @param currDate the current date of this URL.
         * @return the incremented URL and the next date, or a dummy URL and null if the URL does not match.
         */
        public static Pair<String,Date> incrementURLDatePattern(final String url, final String pattern, final Date currDate) {    
            
            //Get Calendars for given date and next date
            Calendar cal = Calendar.getInstance();
            // The pattern must contain at least one date token, because firstKey and lastKey below
            // throw on an empty map.
            cal.setTime(currDate);
            String yearIntStr = Integer.valueOf(cal.get(Calendar.YEAR)).toString();
            String monthIntStr = Integer.valueOf(cal.get(Calendar.MONTH) + 1).toString();
            String dayIntStr = Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).toString();
            // Calendar.add rolls over month and year, so 2021-01-31 gives 2021-02-01 and
            // 2021-12-31 gives 2022-01-01. The returned nextDate lets the caller keep stepping one
            // day at a time.
            cal.add(Calendar.DATE, 1);
            String nextDateYearIntStr = Integer.valueOf(cal.get(Calendar.YEAR)).toString();
            String nextDateMonthIntStr = Integer.valueOf(cal.get(Calendar.MONTH) + 1).toString();
            String nextDateDayIntStr = Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).toString();
            Date nextDate = cal.getTime();
            
            //Create indexed map of token indexes (the enums will be needed to get the token lengths and creating the Strings.
            TreeMap<Integer, DateToken> dateTokensIndexesMap = new TreeMap<>();
            boolean tokenEndsPattern = false;
            // The TreeMap keys are token positions, so tokens are processed left to right whatever
            // their enum order. Only the first occurrence of each token is used, because indexOf
            // returns the first match.
            for(DateToken dateToken : DateToken.values()) {
                if(pattern.contains(dateToken.token)) {
                    dateTokensIndexesMap.put(pattern.indexOf(dateToken.token), dateToken);
                    tokenEndsPattern = pattern.endsWith(dateToken.token);
                }
            }
            
            //Collect & format pattern groups
            int groupParenthesisBeforeToken = findPatternGroupParenthesisCount(pattern.substring(0,dateTokensIndexesMap.firstKey()));
            // Example for ^.*\/{yyyy}\/{mm}\/{dd}(\/.*$|$) on 2021-03-09: the split regex is
            // (^.*\/)(2021)(\/)(03)(\/)(09)((\/.*$|$)). Year, month and day are groups 2, 4 and 6,
            // the suffix is group 7 with its inner group 8, and groupIndex ends at 9.
            int groupParenthesisAfterToken = findPatternGroupParenthesisCount(pattern.substring(dateTokensIndexesMap.lastKey()+dateTokensIndexesMap.lastEntry().getValue().token.length()));
            StringBuilder splitRegexSb = new StringBuilder(); //string version for splitting pattern components into groups
            AtomicInteger startNextGroupIndex = new AtomicInteger(0);
            Map<Integer, String> nextDateTokenIndexesValues = new HashMap<>(); //int will be group index to replace by corresponding next date value instead of the token in the pattern
            // Capture groups are numbered as they will appear in splitRegexSb. Only the leading
            // chunk (startNextGroupIndex 0) adds its inner groups, so literal text between two
            // tokens must not contain capturing groups, or every later index shifts and the
            // groupCount check at the end fails.
            AtomicInteger groupIndex = new AtomicInteger(1);
            dateTokensIndexesMap.forEach((tokenIndex,tokenEnumVal) -> {
                if(startNextGroupIndex.get() != tokenIndex) { ////group previous (or pattern start itself) part up to token.
                    splitRegexSb.append("(");
                    splitRegexSb.append(pattern, startNextGroupIndex.get(), tokenIndex);
                    splitRegexSb.append(")");
                    if(startNextGroupIndex.get() == 0)
                        groupIndex.set(groupIndex.get()+groupParenthesisBeforeToken);
                    groupIndex.set(groupIndex.get()+1);
                }
                //Add current date part as group
                splitRegexSb.append("(");
                switch(tokenEnumVal){
                    case DATE_SHORT_YEAR_TOKEN:
                        splitRegexSb.append(yearIntStr.substring(2));
                        nextDateTokenIndexesValues.put(groupIndex.get(), nextDateYearIntStr.substring(2));
                        break;
                    case DATE_LONG_YEAR_TOKEN:
                        splitRegexSb.append(yearIntStr);
                        nextDateTokenIndexesValues.put(groupIndex.get(), nextDateYearIntStr);
                        break;
                    case DATE_1OR2DIGIT_MONTH_TOKEN:
                        splitRegexSb.append((monthIntStr.length()>1 ? monthIntStr : "0?"+monthIntStr));
                        nextDateTokenIndexesValues.put(groupIndex.get(), nextDateMonthIntStr);
                        break;
                    case DATE_2DIGIT_MONTH_TOKEN:
                        splitRegexSb.append((monthIntStr.length()>1 ? monthIntStr : "0"+monthIntStr));
                        nextDateTokenIndexesValues.put(groupIndex.get(), (nextDateMonthIntStr.length()>1 ? nextDateMonthIntStr : "0"+nextDateMonthIntStr));
                        break;
                    case DATE_SHORT_ENG_MONTH_TOKEN:
                        splitRegexSb.append(shortEnglishMonthsList.get(Integer.parseInt(monthIntStr)-1));
                        nextDateTokenIndexesValues.put(groupIndex.get(), shortEnglishMonthsList.get(Integer.parseInt(nextDateMonthIntStr)-1));
                        break;
                    case DATE_LONG_ENG_MONTH_TOKEN:
                        splitRegexSb.append(longEnglishMonthsList.get(Integer.parseInt(monthIntStr)-1));
                        nextDateTokenIndexesValues.put(groupIndex.get(), longEnglishMonthsList.get(Integer.parseInt(nextDateMonthIntStr)-1));
                        break;
                    case DATE_1OR2DIGIT_DAY_TOKEN:
                        splitRegexSb.append((dayIntStr.length()>1 ? dayIntStr : "0?"+dayIntStr));
                        nextDateTokenIndexesValues.put(groupIndex.get(), nextDateDayIntStr);
                        break;
                    case DATE_2DIGIT_DAY_TOKEN:
                        splitRegexSb.append((dayIntStr.length()>1 ? dayIntStr : "0"+dayIntStr));
                        nextDateTokenIndexesValues.put(groupIndex.get(), (nextDateDayIntStr.length()>1 ? nextDateDayIntStr : "0"+nextDateDayIntStr));
                        break;
                }
                splitRegexSb.append(")");
                groupIndex.set(groupIndex.get()+1);
                startNextGroupIndex.set(tokenIndex+tokenEnumVal.token.length());
            });
            
            if(!tokenEndsPattern){ //group all remaining part of the URL in new group
                splitRegexSb.append("(");
                splitRegexSb.append(pattern.substring(startNextGroupIndex.get()));
                splitRegexSb.append(")");
                groupIndex.set(groupIndex.get()+groupParenthesisAfterToken+1);
            }

            Matcher matcher = Pattern.compile(splitRegexSb.toString()).matcher(url);
            // The group count must equal the number of groups counted while building the regex.
            // Any mismatch means the pattern's own groups broke the index bookkeeping, so the
            // dummy URL is returned instead of a wrong splice.
            if(matcher.matches() && matcher.groupCount() == groupIndex.get()-1){
                StringBuilder incrementedUrlSb = new StringBuilder();
                for(int currGroupIndex = 1 ; currGroupIndex <= matcher.groupCount() ; currGroupIndex++){
                    // Groups nested inside the prefix (2 to 1+before) and inside the suffix (past
                    // the suffix group) are skipped, because their text is already in the
                    // enclosing group and copying it again would duplicate it. In the example,
                    // group 8 is skipped and the result is group1 + "2021" + group3 + "03" +
                    // group5 + "10" + group7.
                    if (   (groupParenthesisBeforeToken > 0 //not copy any group before main component(s)
                                    && currGroupIndex > 1 
                                    && currGroupIndex <= (1+groupParenthesisBeforeToken)) 
                            || 
                            (groupParenthesisAfterToken > 0 //not copy any group after main component(s)
                                    && currGroupIndex > (1+nextDateTokenIndexesValues.keySet().stream().max(Integer::compare).get())
                                    )
                            )
                        continue;
                    //Use next sequence values for specific date parts and all other values for unique match groups
                    if(nextDateTokenIndexesValues.keySet().contains(currGroupIndex))
                        incrementedUrlSb.append(nextDateTokenIndexesValues.get(currGroupIndex)); 
                    else
                        incrementedUrlSb.append(matcher.group(currGroupIndex));
                }
                // The caller gets the rebuilt URL together with the date it encodes, so both can
                // advance together.
                return new Pair<String, Date>(incrementedUrlSb.toString(), nextDate);
            } else 
                //Avoid Infinite loop: replace current URL by a wrong one.
                return new Pair<String, Date>("http://dummy-url-from-ObteroBox-CreateCorpusFromWebPopup.incrementURLDatePattern", null);
        }
        
        /**
        * Counts the opening parentheses not preceded by a backslash in the given regex.
        */
        private static int findPatternGroupParenthesisCount(String regex){
            // Counts every unescaped "(", including non-capturing forms. The group-index
            // arithmetic in both increment methods relies on this count. Example: ^.*(\?|&)page=
            // gives 1.
            int count = 0;
            char prev = '\0'; //placeholder
            for(int i=0; i < regex.length(); i++){
                if(regex.charAt(i)=='(' && prev!='\\')
                count++;
                prev = regex.charAt(i);
            }
            return count;
        }


        /**
         * Popup to show details related to the search patterns used by the
         * heuristics. It allows the user to add patterns to be used that are
         * not set by default.
         */
        private static class HeuristicsPatternsPopup extends JPanel implements WindowListener {

            String getWindowTitle() {
                return "Heuristics patterns";
            }

            /**
             * This is a snapshot taken when the popup is built. windowClosing compares the edited
             * text against it to decide whether to save.
             */
            private List<String> userPatternList = userPatternListSupplier.get();

            private JLabel patternsInformationLabel;
            private JLabel appPatternsLabel;
            private List<JLabel> appPatternsLabelList;
            private JPanel appPatternsPanel;
            private JLabel userPatternsLabel;
            private JScrollPane userPatternsScrollPane;
            private JTextPane userPatternsTextPane;

            public HeuristicsPatternsPopup(){
                initComponents();
            }
            
            private void initComponents() {
                patternsInformationLabel = new JLabel("<html><p><i>" +
                                "Patterns are regex. Tokens are expected in the expression for #ObteroBox to replace them with the corresponding value:" +
                                "<br>&nbsp;- for page number, the token is \""+PAGE_TOKEN+"\"." +
                                "<br>&nbsp;- for dates, the tokens are:"+
                                "<br>&emsp; -\""+DateToken.DATE_SHORT_YEAR_TOKEN.token+"\" or \""+DateToken.DATE_LONG_YEAR_TOKEN.token+"\" for 2 digits or 4 digits year (e.g for 21 or 2021),"+
                                "<br>&emsp; -\""+DateToken.DATE_1OR2DIGIT_MONTH_TOKEN.token+"\" or \""+DateToken.DATE_2DIGIT_MONTH_TOKEN.token+"\" for 1/2 digits or 2 digits month (e.g. for 3 or 03),"+
                                "<br>&emsp; -\""+DateToken.DATE_SHORT_ENG_MONTH_TOKEN.token+"\" or \""+DateToken.DATE_LONG_ENG_MONTH_TOKEN.token+"\" for 3 letters or full lowercase textual month," +
                                                " in English (e.g1. for mar or march),"+
                                "<br>&emsp; -\""+DateToken.DATE_1OR2DIGIT_DAY_TOKEN.token+"\" or \""+DateToken.DATE_2DIGIT_DAY_TOKEN.token+"\" for 1/2 digits or 2 digits day (e.g. for 9 or 09)."+
                                "</i>" +
                                "</p></html>");
                patternsInformationLabel.setOpaque(true);
                patternsInformationLabel.setBackground(new Color(230, 230, 230));
                appPatternsLabel = new JLabel("List of application defined patterns:");
                appPatternsLabelList = new ArrayList<>();
                for(String appPattern : appPatternList)
                    appPatternsLabelList.add(new JLabel(appPattern));
                appPatternsPanel = new JPanel();
                userPatternsLabel = new JLabel("List of user defined patterns:");
                userPatternsTextPane = new javax.swing.JTextPane();
                userPatternsTextPane.setToolTipText("Edit the user regex patterns here (1 pattern per line)");
                userPatternsScrollPane = new javax.swing.JScrollPane(userPatternsTextPane);
                userPatternsScrollPane.setMinimumSize(new Dimension(250, 200));
                userPatternsTextPane.setText(String.join("\n", userPatternList));

                // Set the layout of the active JPanel
                setLayout(new net.miginfocom.swing.MigLayout("", "", "[center][center][center][center][center]"));

                // Add the components to the active JPanel
                add(patternsInformationLabel, "wrap");
                add(appPatternsLabel, "wrap, gaptop 5");
                appPatternsPanel.setLayout(new net.miginfocom.swing.MigLayout("", ""));
                for(JLabel appPatternLabel : appPatternsLabelList)
                    appPatternsPanel.add(appPatternLabel, "wrap");
                add(appPatternsPanel, "wrap");
                add(userPatternsLabel, "wrap, gaptop 5");
                add(userPatternsScrollPane, "w 100%, h 100%");
            }

            @Override
            public void windowOpened(WindowEvent e) {}

            @Override
            public void windowClosing(WindowEvent e) {
                String logMessage="User patterns have been updated"
                                        +"\n\tprevious version:\n\t"+String.join("\n\t", userPatternList)
                                        +"\n\tnew version:\n\t"+userPatternsTextPane.getText().replace("\n", "\n\t");
                // The file is written and logged only when the text differs from the joined
                // snapshot, so closing without edits leaves the file untouched.
                if(!String.join("\n", userPatternList).equals(userPatternsTextPane.getText())) {
                    try {
                        Files.write(Paths.get(WORKING_DIR + USERHEURISTICSPATTERNS_FILE), userPatternsTextPane.getText().getBytes());
                    } catch (IOException ex) {
                        // On a write failure the log entry keeps the unsaved patterns, so they are
                        // not lost with the popup.
                        logMessage="Could not write the user patterns file."
                                        +"\n\tPatterns: \n\t"+userPatternsTextPane.getText().replace("\n", "\n\t")+"\n";
                        JOptionPane.showMessageDialog(this,
                            "Could not save the user patterns.\nPlease check logfile.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss"));
                    FileIO.appendLogEntry(Paths.get(WORKING_DIR + "generic.log"),now+"\t"+logMessage);
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {}

            @Override
            public void windowIconified(WindowEvent e) {}

            @Override
            public void windowDeiconified(WindowEvent e) {}

            @Override
            public void windowActivated(WindowEvent e) {}

            @Override
            public void windowDeactivated(WindowEvent e) {}

        }
    }

    /**
     * Each constructor switches on exactly one mode, so isDateOn and isPageOn are never both true.
     */
    public class HeuristicsDetails {
        
        private boolean isDateOn = false;
        private Date minDateVal = null, maxDateVal = null;
        
        private boolean isPageOn = false;
        private int minPageVal = -1, maxPageVal = -2; //invalid defaults when page heuristics are off

        public HeuristicsDetails(Date minDateVal, Date maxDateVal){
            isDateOn = true;
            this.minDateVal = minDateVal;
            this.maxDateVal = maxDateVal;
        }
        
        public HeuristicsDetails(int minPageVal, int maxPageVal){
            isPageOn = true;
            this.minPageVal = minPageVal;
            this.maxPageVal = maxPageVal;
        }

        public boolean isDateOn(){
            return isDateOn;
        }

        /**
         * A new array is returned on each call, so changing it does not affect these fields.
         */
        public Date[] getMinMaxDateVals(){
            return new Date[]{minDateVal, maxDateVal};
        }

        public boolean isPageOn(){
            return isPageOn;
        }

        public int[] getMinMaxPageVals(){
            return new int[]{minPageVal, maxPageVal};
        }
    }
    
    /**
     * Returns true if the folder already exists or was created. On failure it reports the parent
     * folder's canonical path, or the raw WORKING_DIR if canonicalising also fails.
     */
    private boolean checkAndCreateWorkingDir(){
        if(!Files.exists(Paths.get(WORKING_DIR))){
            try {
                Files.createDirectories(Paths.get(WORKING_DIR));
            } catch (IOException e) {
                try {
                    File parentFolder = new File(new File(WORKING_DIR).getParent());
                    JOptionPane.showMessageDialog(this,
                        "Could not create the folders required by #ObteroBox to create a corpus from the web.\n"+
                        "Please make sure the application can write at this location: "+parentFolder.getCanonicalPath(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                } catch (IOException ioe) {
                    JOptionPane.showMessageDialog(this,
                            "Could not create the folders required by #ObteroBox to create a corpus from the web.\n"+
                            "Please make sure the application can write at this location: "+WORKING_DIR,
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
                
                return false;
            }
        }
        return true;
    }

}
