/*
 * Shows a keyword table of every type in a corpus or word list, with a frequency score and a
 * dispersion score from selectable statistic scripts, plus controls to change the corpus, the
 * statistics, the unit and the n-gram size. displayCorpus runs the Keywords calculation in a
 * SwingWorker and builds a fresh three-column model off the event thread. Its done() installs that
 * model, resets the headers and sorts by frequency, highest first. Button and popup actions arrive
 * in actionPerformed, which updates the corpus, disp, freq or grams fields, reruns displayCorpus
 * where needed and forwards the event to the parent listener. The parent must be set before
 * actions or save run, and disp and freq must both be non-null for a table to be built.
 */
package uk.ac.obtero.cass.lancsbox.gui.keywords;

import com.esotericsoftware.minlog.Log;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialogExt;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.ParentActionListener;
import uk.ac.obtero.cass.lancsbox.gui.SaveCallback;
import uk.ac.obtero.cass.lancsbox.gui.popups.CorpusSelectPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.StatSelectPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.UnitPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.WindowPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.DisplayedRowsChangeListener;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.gui.table.SearchCallback;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;
import uk.ac.obtero.cass.lancsbox.model.ngram.Ngram;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * 
 * GUI class containing a <code>GCTable</code> and styled to look like a
 * GraphicalConcordance panel.
 * Keyword table displays the Type, Frequency and Dispersion for each word in
 * the provided BagOfWords mode.
 * This is the default View for keywords that populates the table with all
 * types in the corpus.
 * 
 * @see uk.ac.obtero.cass.lancsbox.gui.table.GCTable
 * 
 *
 */
public class KeywordsPanel extends javax.swing.JPanel implements GCPanel, java.awt.event.ActionListener {

  /**
   * Both script directories are read from settings once, when the class loads. They pick the
   * default statistics in the constructor and the scripts offered by the two StatSelectPopup
   * choices.
   */
  private final static String FREQ_SCRIPT_DIR = GUISettingsManager.getString("stats.dir.keyword.frequency");
  private final static String DISP_SCRIPT_DIR = GUISettingsManager.getString("stats.dir.keyword.dispersion");
  /**
   * When false, setFrequencyList records the list and the unit label but returns before filling
   * the table or its headers.
   */
  private boolean active = true;

  /**
   * Sets up the controls and picks default statistics but fills no rows. The table is first filled
   * when setFrequencyList runs on an active panel or when an action calls displayCorpus. A grams
   * value above 1 makes displayCorpus cast corpus to Corpus, so a word list must be paired with 1.
   */
  public KeywordsPanel(BagOfWords corpus, int grams) {
    initComponents();
    // The n-gram size button stays hidden until showGramControl is called.
    this.gram.setVisible(false);

    this.corpus = corpus;

    /* Use the default script for frequency and dispersion. */
    this.disp = GUISettingsManager.model.getDefaultStat(DISP_SCRIPT_DIR);
    // If either default is null, displayCorpus does nothing until a statistic is picked from a
    // popup.
    this.freq = GUISettingsManager.model.getDefaultStat(FREQ_SCRIPT_DIR);

    /* "Word" is the type column in this panel. */
    this.keywords.setTypeColumnIndex(KeywordsPanel.TYPE_COLUMN_INDEX);

    /* Let GCTable know the current corpus. */
    if (this.corpus instanceof Corpus) {
      this.keywords.addCorpus((Corpus)this.corpus);
    }
    
    /* GCTable context menu options simplified for this panel. */
    this.keywords.useWhelkPopups(true);

    this.grams = grams;
  }

  /**
   * Passing active as false gives a panel whose setFrequencyList calls skip the calculation, so
   * its table stays empty.
   */
  public KeywordsPanel(BagOfWords corpus, int grams, boolean active) {
    this(corpus, grams);
    this.active = active;
  }

  /**
   * Shows the grams control.
   */
  public void showGramControl() {
    this.gram.setVisible(true);
  }

  public void setGrams(int grams) {
    this.grams = grams;
  }
  public int getGrams() { return this.grams; }

  /**
   * Leaves synchronous at its current value, so a panel once switched to synchronous by the
   * two-argument overload also runs synchronously here.
   */
  public void setFrequencyList(Corpus.FL frequencyList) {

    this.frequencyList = frequencyList;
    this.keywords.setFrequencyList(frequencyList);

    /* Keep the GCTable display mode up to date with the frequency list. */
    Token.DM units = Token.DM.getFromFrequencyList(frequencyList);
    this.keywords.setDisplayMode(units);

    /* Update the unit selector text. */
    this.unit.setText("▼ " + frequencyList.toString());

    /* Fill the table and update headers. */
    if(!this.active) return;
    // Unless synchronous is set, displayCorpus returns before its results exist. refreshText
    // therefore labels the current columns at once, and done() labels them again after the new
    // model replaces the old one.
    this.displayCorpus();
    this.refreshText();
  }

  /**
   * Sets the frequency list.
   * @param frequencyList The frequency list to use.
   * @param synchronous Whether to run synchronously or not.
   */
  public void setFrequencyList(Corpus.FL frequencyList, boolean synchronous) {

    // The flag is kept in a field and governs every later displayCorpus call, including those
    // started from actionPerformed, not just the one below.
    this.synchronous = synchronous;
    this.frequencyList = frequencyList;
    this.keywords.setFrequencyList(frequencyList);

    /* Keep the GCTable display mode up to date with the frequency list. */
    Token.DM units = Token.DM.getFromFrequencyList(frequencyList);
    this.keywords.setDisplayMode(units);

    /* Update the unit selector text. */
    this.unit.setText("▼ " + frequencyList.toString());

    /* Fill the table and update headers. */
    if(!this.active) return;
    // In synchronous mode done() skips refreshText, so this call after displayCorpus is what sets
    // the headers in that mode.
    this.displayCorpus();
    this.refreshText();
  }

  public Corpus.FL getFrequencyList() {
    return this.frequencyList;
  }

  public void setParent(ParentActionListener p) {
    this.parent = p;
  }

  public void addDataChangeListener(DisplayedRowsChangeListener l) {
    this.keywords.addDataChangeListener(l);
  }

  @Override
  public Corpus getCorpus() {
    // Returns null for a WordList; the unit popup is built from this value.
    return (this.corpus instanceof Corpus?(Corpus)this.corpus:null);
  }

  /**
   * ngrams is assigned by each background run, to an Ngram when grams is above 1 and to null
   * otherwise. This therefore reflects whatever the most recent run has set.
   */
  public BagOfWords getSelectedBagOfWords() {
    if(this.ngrams != null) return this.ngrams;
    return this.corpus;
  }

  public TableModel getModel() {
    return this.keywords.getModel();
  }

  public void addListSelectionListener(ListSelectionListener listener) {
    this.keywords.getSelectionModel().addListSelectionListener(listener);
  }

  /**
   * Returns null when index is at or beyond the row count, and an empty string when reading the
   * cell throws. The index goes straight to the table's getValueAt.
   */
  public String getType(int index) {
    try {
      int rows = this.keywords.getRowCount();
      if(rows <= index) return null;
      return this.keywords.getValueAt(index, KeywordsPanel.TYPE_COLUMN_INDEX).toString();
    } catch (Exception e) {
      // just in case there's a threading issue with grabbing the row the semantic table has been reordered on re-render.
    Log.info("Table threading error.");
    }
    return "";
  }

  /**
   * Passes the table's selected row through getType, so the out-of-range and error rules there
   * apply.
   */
  public String getSelectedType() {
    int selectedRow = this.keywords.getSelectedRow();
    return this.getType(selectedRow);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
  private void initComponents() {

    // Every control is built here and wired to this panel's actionPerformed through its action
    // command. Those command strings are the case labels matched there.
    keywordsSP = new javax.swing.JScrollPane();
    keywords = new GCTable();
    buttons = new javax.swing.JPanel();
    corpusName = new javax.swing.JLabel();
    selectCorpus = new javax.swing.JToggleButton();
    selectDisp = new javax.swing.JToggleButton();
    selectFreq = new javax.swing.JToggleButton();
    unit = new javax.swing.JButton();
    gram = new javax.swing.JButton();

    keywordsSP.setViewportView(keywords);

    // The corpus label and the button fonts below are derived two points larger than their
    // defaults; the buttons are also bold.
    corpusName.setFont(corpusName.getFont().deriveFont(corpusName.getFont().getSize()+2f));
    corpusName.setText("corpus name");

    selectCorpus.setFont(selectCorpus.getFont().deriveFont(selectCorpus.getFont().getStyle() | java.awt.Font.BOLD, selectCorpus.getFont().getSize()+2));
    selectCorpus.setText("▼ Corpus");
    selectCorpus.setActionCommand("show-change-corpus");
    selectCorpus.setBorderPainted(false);
    selectCorpus.setContentAreaFilled(false);
    selectCorpus.addActionListener(this);

    selectDisp.setFont(selectDisp.getFont().deriveFont(selectDisp.getFont().getStyle() | java.awt.Font.BOLD, selectDisp.getFont().getSize()+2));
    selectDisp.setText("▼ Dispersion");
    selectDisp.setActionCommand("show-change-disp");
    selectDisp.setBorderPainted(false);
    selectDisp.setContentAreaFilled(false);
    selectDisp.addActionListener(this);

    selectFreq.setFont(selectFreq.getFont().deriveFont(selectFreq.getFont().getStyle() | java.awt.Font.BOLD, selectFreq.getFont().getSize()+2));
    selectFreq.setText("▼ Frequency");
    selectFreq.setToolTipText("");
    selectFreq.setActionCommand("show-change-freq");
    selectFreq.setBorderPainted(false);
    selectFreq.setContentAreaFilled(false);
    selectFreq.addActionListener(this);

    unit.setFont(unit.getFont().deriveFont(unit.getFont().getStyle() | java.awt.Font.BOLD, unit.getFont().getSize()+2));
    unit.setText("▼ Unit");
    unit.setActionCommand("show-unit");
    unit.setBorderPainted(false);
    unit.setContentAreaFilled(false);
    unit.addActionListener(this);

    gram.setFont(gram.getFont().deriveFont(gram.getFont().getStyle() | java.awt.Font.BOLD, gram.getFont().getSize()+2));
    gram.setText("▼ Grams");
    gram.setActionCommand("show-gram");
    gram.setBorderPainted(false);
    gram.setContentAreaFilled(false);
    gram.addActionListener(this);

    javax.swing.GroupLayout buttonsLayout = new javax.swing.GroupLayout(buttons);
    buttons.setLayout(buttonsLayout);
    // Horizontal layout: the corpus button and name sit on the left, then the frequency,
    // dispersion, unit and gram controls, spread apart by gaps that can stretch up to
    // Short.MAX_VALUE.
    buttonsLayout.setHorizontalGroup(
        buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(buttonsLayout.createSequentialGroup()
            .addGap(0, 0, 0)
            .addComponent(selectCorpus)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(corpusName)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(selectFreq)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(selectDisp)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(unit)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(gram)
            .addGap(0, 0, 0))
    );
    buttonsLayout.setVerticalGroup(
        buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, buttonsLayout.createSequentialGroup()
            .addGroup(buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(buttonsLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addComponent(gram, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addGroup(buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(corpusName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(selectCorpus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(selectDisp, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(selectFreq, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(unit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            .addGap(0, 0, 0))
    );

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addComponent(keywordsSP)
        .addComponent(buttons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    // Vertical layout: the button bar sits at its preferred height directly above the table's
    // scroll pane, which takes all the remaining height.
    layout.setVerticalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addComponent(buttons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(0, 0, 0)
            .addComponent(keywordsSP, javax.swing.GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE))
    );
  }// </editor-fold>                        

  /**
   * Performs the frequency and dispersion statistics on the table and fills the
   * table.
   */
  public void displayCorpus() {
    // Don't do anything if no corpus is loaded.
    if(this.corpus == null) return;
    // Returning here leaves the old rows in place and sends neither pause3d nor start3d to the
    // parent.
    if(this.disp == null || this.freq == null ) return;

    // In synchronous mode a caller off the event thread blocks on this latch until done() starts. done() runs on the
    // event dispatch thread, so await only returns once that thread is free to run it. No progress
    // dialog is made in this mode, so the work cannot be cancelled.
    final CountDownLatch latch = this.synchronous ? new CountDownLatch(1) : null;

    // used to display progress to the user while the frequencies are calculated.
    ProgressListener listener = GUIUtils.status;
    // Only asynchronous mode gets a dialog. It is shown through setVisibleDelayed with a delay
    // argument of 2000, and it is also handed to Keywords; its cancel flag is polled below.
    ProgressDialog progUI = this.synchronous ? null : new ProgressDialogExt(ObteroBox.getGlobalUI(), "Working...");
    if(progUI != null) progUI.setVisibleDelayed("Finding frequencies...",2000);

    // SwingWorker thread to do the number crunching.
    this.searchThread = new SwingWorker<DefaultTableModel, Void>() {
      @Override
      protected DefaultTableModel doInBackground() throws Exception {

        // A size above 1 rebuilds the n-grams on every run from the current frequencyList. The
        // cast means corpus must be a Corpus in that case. A size of 1 or less clears ngrams, so
        // getSelectedBagOfWords falls back to corpus.
        if(KeywordsPanel.this.grams > 1) {
          KeywordsPanel.this.ngrams = new Ngram(KeywordsPanel.this.grams, KeywordsPanel.this.frequencyList);
          KeywordsPanel.this.ngrams.search((Corpus)KeywordsPanel.this.corpus);
        } else KeywordsPanel.this.ngrams = null;
        BagOfWords bagOfWords = KeywordsPanel.this.corpus;
        if(KeywordsPanel.this.ngrams != null){
          bagOfWords = KeywordsPanel.this.ngrams;
        }

        // Keywords reports progress through the shared status listener. It computes the frequency,
        // dispersion and type set from the chosen bag of words, the two scripts, the unit and the
        // gram size.
        Keywords search = new Keywords(bagOfWords, listener);
        search.setProgressDialog(progUI);
        Keywords.KeywordStats kstats = search.calculateKeywords(
                KeywordsPanel.this.freq,
                KeywordsPanel.this.disp,
                KeywordsPanel.this.frequencyList,
                KeywordsPanel.this.grams
        );

        // A null result means the run was cancelled; done() then installs no model and keeps the
        // old one.
        if(progUI != null && progUI.isCanceled()) {
          return null;
        }

        // DefaultTableModal used to set values.
        DefaultTableModel model = new DefaultTableModel();
        // HEADERS is a static array shared by all instances and rewritten by refreshText, so the
        // identifiers here carry whatever labels were last set by any panel.
        model.setColumnIdentifiers(KeywordsPanel.HEADERS);

        // One row is added per type in the keyword frequency map. The frequency and dispersion
        // values are formatted through REAL_FORMAT into strings before they go into the model.
        for(Object type : kstats.getKeywords().getFrequencies().keySet()) {
          String _type = type.toString();
          double freq = kstats.getFreq().get(type);
          double disp = kstats.getDisp().get(type);

          // add values to the table
          model.addRow(new Object[]{
            _type,
            GCPanel.REAL_FORMAT.format(freq),
            GCPanel.REAL_FORMAT.format(disp)
          });

          // Checking inside the loop lets a cancel stop a large table part way through, instead of
          // only after every row has been added.
          if(progUI != null && progUI.isCanceled()) {
            return null;
          }
        }

        if(progUI != null && progUI.isCanceled()) {
          return null;
        }

        return model;
      }

      @Override
      protected void done() {

        // The latch is counted down before get() and setModel, so a waiting caller may resume
        // while the rest of done() is still running on the event thread.
        if(KeywordsPanel.this.synchronous && latch != null) latch.countDown();

        // The field is cleared before the result is read, so it is null whether the run succeeded,
        // failed or was cancelled.
        KeywordsPanel.this.searchThread = null;
        DefaultTableModel model = null;
        try {
          model = this.get();
        } catch (InterruptedException e) {
          e.printStackTrace();
          // An exception from doInBackground ends done() here after printing, and the previous
          // table stays in place.
          return;
        } catch (ExecutionException e) {
          e.printStackTrace();
          return;
        }

        // apply the result to the table.
        if(model != null) KeywordsPanel.this.keywords.setModel(model);

        // if the calculations were canceled do some clean up and return.
        if(progUI != null && progUI.isCanceled()) {
          // On cancel the status bar message and progress are reset and the dialog is closed. None
          // of the header refresh, the sort or start3d follow.
          GUIUtils.status.setMessage("Words cancelled");
          GUIUtils.status.showProgress(false);
          progUI.dispose();
          return;
        }

        if(progUI != null) progUI.dispose();

        // set column headings
        if(!KeywordsPanel.this.synchronous) KeywordsPanel.this.refreshText();

        // set the default sort
        ArrayList<RowSorter.SortKey> sort = new ArrayList<>();
        // The default sort is by the frequency column, highest first, so getKeywords reads the
        // top-ranked rows first.
        sort.add(new RowSorter.SortKey(FREQ_COLUMN_INDEX, SortOrder.DESCENDING));
        KeywordsPanel.this.keywords.getRowSorter().setSortKeys(sort);

        // send a start 3d view action to the parent;
        if(KeywordsPanel.this.parent != null) KeywordsPanel.this.parent.childAction(
                new ActionEvent(this, 0, "start3d"),this);
      }
    };

    // pause the 3D view and start the calculations.
    if(this.parent != null) this.parent.childAction(
            new ActionEvent(this, 0, "pause3d"),this);

    // pause3d is sent to the parent before execute, so its 3D view stays paused for the whole
    // calculation. It is resumed only by the start3d sent from done().
    this.searchThread.execute();

    // On the event thread this call returns at once even in synchronous mode; only callers on
    // other threads wait.
    if(this.synchronous && !SwingUtilities.isEventDispatchThread()){
      try {
        latch.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void search(SearchTerm querytext, SearchCallback callback) {
    this.keywords.search(querytext,0,-1,callback);
  }

  @Override
  public void save() {
    File folder = GUIUtils.showFolderSelect(false, true);
    if(folder == null) return;
    if(!folder.exists()) folder.mkdir();
    String path = folder.getAbsolutePath();
    // The file is named after the selected bag of words, so an n-gram run uses the Ngram's name
    // while the settings inside still describe the underlying corpus.
    File output = new File(path + "/" + this.getSelectedBagOfWords().getName() + ".csv");

    this.save(output,null);

    File dir = new File(path);
    // The parent receives the folder as the event source, this panel's hash code as the id and
    // "save" as the command. This step assumes setParent has been called.
    this.parent.childAction(new ActionEvent(dir, this.hashCode(), "save"), this);
  }

  @Override
  public void save(File output, SaveCallback listener) {

    // pass the settings to GUIUtils#exportTableAsCSV to prepend as comments
    // prior to output of rows.
    ArrayList<String> settings = new ArrayList<>();
    // The settings always describe corpus, never ngrams, and they are written as comment lines
    // ahead of the CSV rows.
    KeywordsPanel.addSettings(this.corpus, settings);
    GUIUtils.exportTableAsCSV(
            output, this.keywords, settings);

    // The listener is optional; a null listener simply gets no notice.
    if(listener != null) listener.saveComplete();
  }

  /**
   * Adds information about the bag of words settings
   * @param bog The corpus or word list to describe.
   * @param settings The list the settings lines are added to.
   */
  public static void addSettings(BagOfWords bog, ArrayList<String> settings) {
    // Anything that is not a Corpus is cast to WordList, so only those two kinds are accepted. A
    // corpus contributes its name, language, file count, token count, and token and lemma type
    // counts. A word list contributes its name, unit count and token count.
    if(bog instanceof Corpus) {
      Corpus corpus = (Corpus)bog;
      settings.add("Corpus: " + corpus.getName());
      settings.add("Language: " + corpus.getLanguageString());
      settings.add(corpus.fileCount() + " files");
      settings.add(corpus.getFrequencyList(Corpus.FL.TOKEN).n() + " tokens");
      settings.add(corpus.getFrequencyList(Corpus.FL.TOKEN).types() + " types");
      settings.add(corpus.getFrequencyList(Corpus.FL.LEMMA).types() + " lemmas");
    } else {
      WordList wordlist = (WordList)bog;
      settings.add("Corpus: " + wordlist.getName());
      settings.add(wordlist.getFrequencyList(Corpus.FL.TOKEN).types() + " units");
      settings.add(wordlist.getFrequencyList(Corpus.FL.TOKEN).n() + " tokens");
    }
  }

  /**
   * Return specified number of top ranked items from the table.
   * @param n The number of items to output;
   * @return A list of the top ranked units;
   */
  public ArrayList<String> getKeywords(int n) {

    // array list to populate
    ArrayList<String> keywords = new ArrayList<>();

    int max = 0;

    // -1 means all rows, and any n above the row count is clamped; for example, n of 10 with 4
    // rows gives 4 entries. Any other negative n leaves max negative, so the list comes back
    // empty. Rows are read in table order, so the result follows the current sort.
    if(n == -1){ // output all rows
      max = this.keywords.getRowCount();
    } else {
      max = n > this.keywords.getRowCount() ? this.keywords.getRowCount() : n; // check sent value is possible.
    }

    for(int i=0; i < max; i++) {
      String type = this.keywords.getValueAt(i, KeywordsPanel.TYPE_COLUMN_INDEX).toString();
      keywords.add(type);
    }

    return keywords;
  }

  /**
   * Does nothing without a corpus; otherwise it dereferences disp and freq, so both must be set.
   * Each score header becomes its base name plus ": " and the statistic's name, or the base name
   * alone when that name is empty. The type header is the unit button text without its arrow
   * prefix, so a button reading "▼ X" yields the header X.
   */
  public void refreshText() {
    if(this.corpus == null) return;

    this.corpusName.setText(this.corpus.getName());
    HEADERS[DISP_COLUMN_INDEX] = dispHeader + (this.disp.getName().isEmpty() ? "" : ": " + this.disp.getName());
    HEADERS[FREQ_COLUMN_INDEX] = freqHeader + (this.freq.getName().isEmpty() ? "" : ": " + this.freq.getName());
    HEADERS[TYPE_COLUMN_INDEX] = this.unit.getText().replace("▼ ", "");

    // set the column headers
    TableColumnModel cols = this.keywords.getColumnModel();
    // Only columns that exist get a label, so a table with fewer than three columns does not throw
    // here.
    for(int i=0; i < KeywordsPanel.HEADERS.length; i++)  if(i < cols.getColumnCount()) cols.getColumn(i).setHeaderValue(HEADERS[i]);
  }

  /**
   * Handles the Keywords Table events for selecting corpora, dispersion and
   * frequency set the appropriate values and repopulate the keyword table.
   * @param e The action event from one of the controls or popups.
   */
  @Override
  public void actionPerformed(java.awt.event.ActionEvent e) {
    // Two change cases set this to false because they already notify the parent with a different
    // second argument. Every other command, including unrecognised ones, reaches the parent with
    // this panel.
    boolean informParent = true;
    switch (e.getActionCommand()) {
      case "show-change-corpus":
        // Each show-* case works as a toggle: a popup that is still displayable is closed,
        // otherwise a new one is opened next to its button.
        if(this.corpusPopup != null && this.corpusPopup.isDisplayable()) {
          this.corpusPopup.dispose();
        } else {
          Point loc = GUIUtils.getLocationRelativeTo(this.selectCorpus);
          this.corpusPopup = GUIUtils.showCustomPopup("Corpus", new CorpusSelectPopup(this,true), loc);
        }
        break;
      case "change-corpus":
        // The popup's first content component is expected to be the CorpusSelectPopup. A selected
        // corpus wins over a word list and also becomes the active corpus in the settings model.
        CorpusSelectPopup popup = (CorpusSelectPopup)this.corpusPopup.getContentPane().getComponent(0);
        Corpus selectedCorpus = popup.getCorpus();
        WordList selectedWordlist = popup.getWordList();
        BagOfWords bagOfWords = (BagOfWords) selectedWordlist;
        if (selectedCorpus != null) {
          GUISettingsManager.model.setActiveCorpus(selectedCorpus);
          bagOfWords = (BagOfWords) selectedCorpus;
        }
        this.corpusName.setText(bagOfWords.getName());
        this.corpusPopup.dispose();
        this.corpus = bagOfWords;
        // The table's corpus list and filters are reset and the old rows cleared before the
        // recalculation. A model that is not a DefaultTableModel skips the row clearing.
        this.keywords.clearCorpora();
        if(this.corpus instanceof Corpus) this.keywords.addCorpus((Corpus)this.corpus);
        this.keywords.clearFilters();
        try{
          ((DefaultTableModel)this.keywords.getModel()).setRowCount(0);
        } catch (Exception ex) {}
        this.displayCorpus();
        break;
      case "show-change-disp":
        if(this.dispPopup != null && this.dispPopup.isDisplayable()) {
          this.dispPopup.dispose();
        } else {
          Point loc = GUIUtils.getLocationRelativeTo(this.selectDisp);
          this.dispPopup = GUIUtils.showCustomPopup("Distribution",
                  new StatSelectPopup(DISP_SCRIPT_DIR, this), loc);
        }
        break;
      case "show-change-freq":
        if(this.freqPopup != null && this.freqPopup.isDisplayable()) {
          this.freqPopup.dispose();
        } else {
          Point loc = GUIUtils.getLocationRelativeTo(this.selectFreq);
          this.freqPopup = GUIUtils.showCustomPopup("Frequency",
                  new StatSelectPopup(FREQ_SCRIPT_DIR, this), loc);
        }
        break;

      case "change-selected-stat":
        // The chosen statistic's dialog is found from the event source. Any dialog other than
        // dispPopup is treated as the frequency popup.
        JDialog source = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, (java.awt.Component) e.getSource() );
        StatSelectPopup statSelect = (StatSelectPopup)source.getContentPane().getComponent(0);
        GroovyComparisonShim statSelected = statSelect.getSelectedStat();
        if(source == this.dispPopup){
          this.dispPopup.dispose();
          this.disp = statSelected;
        } else {
          this.freqPopup.dispose();
          this.freq = statSelected;
        }
        this.displayCorpus();
        break;

      case "show-gram":
        if(this.gramPopup != null && this.gramPopup.isDisplayable()) {
          this.gramPopup.dispose();
        } else {
          WindowPopup win = new WindowPopup(this.grams, this);
          Point loc = GUIUtils.getLocationRelativeTo(this.gram);
          this.gramPopup = GUIUtils.showCustomPopup("Size of ngrams", win, loc);
        }
        break;

      case "change-window-size":
        WindowPopup gramwin = (WindowPopup) this.gramPopup.getContentPane().getComponent(0);
        // The new gram size is applied and the table recomputed here. The parent then gets the
        // event with the current frequencyList rather than this panel.
        this.grams = gramwin.getWindowSize();
        this.gramPopup.dispose();
        this.displayCorpus();
        informParent = false;
        this.parent.childAction(e, this.frequencyList);
        break;

      case "show-unit":
        if(this.unitPopup != null && this.unitPopup.isDisplayable()) {
          this.unitPopup.dispose();
        } else {
          UnitPopup win = new UnitPopup(this.getCorpus(), this);
          Point loc = GUIUtils.getLocationRelativeTo(this.unit);
          this.unitPopup = GUIUtils.showCustomPopup("Select Unit", win, loc);
        }
        break;

      case "change-unit":
        // Only the label, the headers and the filters change here. No recalculation starts and
        // frequencyList is left as it is; the new unit goes to the parent instead.
        UnitPopup win = (UnitPopup)this.unitPopup.getContentPane().getComponent(0);
        Corpus.FL newUnit = win.getUnit();
        this.unit.setText("▼ " + newUnit.toString());
        this.refreshText();
        this.unitPopup.dispose();
        this.keywords.clearFilters();
        informParent = false;
        this.parent.childAction(e, newUnit);
        break;
    }
    if(informParent) this.parent.childAction(e, this);
  }

  /**
   * Compares references, so this is true only for this table's own selection model instance.
   */
  public boolean isOwnerOf(ListSelectionModel m) {
    boolean match = this.keywords.getSelectionModel() == m;
    return match;
  }

  @Override
  public boolean supportsAdvancedSearches() {
    return false;
  }

  private JPanel buttons;
  private JLabel corpusName;
  private JButton gram;
  private GCTable keywords;
  private JScrollPane keywordsSP;
  private JToggleButton selectCorpus;
  private JToggleButton selectDisp;
  private JToggleButton selectFreq;
  private JButton unit;

  /**
   * Holds either a Corpus or a WordList; the change-corpus action replaces it.
   */
  protected BagOfWords corpus = null;
  /**
   * Written from the background thread inside displayCorpus.
   */
  protected Ngram ngrams = null;

  /**
   * Statistic scripts for the two numeric columns; a null in either stops displayCorpus.
   */
  protected GroovyComparisonShim disp = null;
  protected GroovyComparisonShim freq = null;
  protected static final String dispHeader = "Dispersion";
  protected static final String freqHeader = "Frequency";
  protected final static String[] HEADERS = {"Word", "Frequency", "Dispersion"};

  /**
   * Column positions shared by row building, the headers, the default sort, getType and
   * getKeywords.
   */
  protected final static int TYPE_COLUMN_INDEX = 0;
  protected final static int FREQ_COLUMN_INDEX = 1;
  protected final static int DISP_COLUMN_INDEX = 2;

  protected JDialog corpusPopup = null;
  protected JDialog statPopup = null;
  protected JDialog dispPopup = null;
  protected JDialog freqPopup = null;
  protected JDialog unitPopup = null;
  protected JDialog gramPopup = null;


  protected ParentActionListener parent = null;
  /**
   * Holds the running worker; done() sets it back to null.
   */
  protected SwingWorker searchThread = null;

  /**
   * A value of 1 means single units; any value above 1 makes displayCorpus build n-grams.
   */
  protected int grams = 1;
  protected Corpus.FL frequencyList = Corpus.FL.TOKEN;

  /**
   * Changed only through the two-argument setFrequencyList.
   */
  private boolean synchronous = false;

}
