/*
 * Runs the selected corpus tools in the background for a set of corpora and search terms, and
 * writes one XML file (usually with a TSV file) per corpus, per corpus and term, or per corpus
 * pair. It then turns those files into a DOCX report and an HTML web report. runToolsQuick is the
 * single driver: it first summarises every corpus, then calls each runTool method in a fixed
 * order. Between steps it checks the progress dialog's cancel flag, and it logs a failing tool
 * instead of passing the failure on. Every generated file is registered with the shared
 * GeneratorManager, whose manager.xml feeds the document generator. The set...Parameters methods
 * must be called before execution, and KWIC and Whelk results are kept in fields so that the later
 * Text and statistical-analysis steps can reuse them.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard;

import com.esotericsoftware.minlog.Log;
import com.google.common.collect.Sets;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.javatuples.Pair;
import org.javatuples.Quartet;
import org.javatuples.Triplet;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.graph.GraphPanel;
import uk.ac.obtero.cass.lancsbox.gui.kwic.FacadeTableModel;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicTable;
import uk.ac.obtero.cass.lancsbox.gui.popups.CodePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.TextPopup;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties.ToolType;
import uk.ac.obtero.cass.lancsbox.gui.wizard.docs.WizardDocManager;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorGraphColl;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorKWIC;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorManager;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorNgrams;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorSharedGraphColl;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorStatsAnalysis;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorWhelk;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorWords;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorWordsX;
import uk.ac.obtero.cass.lancsbox.gui.wizard.panel.KeywordsCombinedPanelExt;
import uk.ac.obtero.cass.lancsbox.gui.wizard.panel.KeywordsPanelExt;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.CollocationSearch;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.Parser;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.Token.DM;
import uk.ac.obtero.cass.lancsbox.model.database.Database;
import uk.ac.obtero.cass.lancsbox.model.database.Factory;
import uk.ac.obtero.cass.lancsbox.model.graph.GraphModel;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;
import uk.ac.obtero.cass.lancsbox.model.ngram.Ngram;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;
import uk.ac.obtero.cass.lancsbox.model.text.Text;
import uk.ac.obtero.cass.lancsbox.model.whelk.Whelk;

/**
 * class to run tools in background
 */
public class WizardWorker extends SwingWorker {
  
  /**
   * Log4j logger used for unexpected exceptions; routine progress and tool failures go through
   * minlog's Log instead.
   */
  private static final Logger LOGGER = Logger.getLogger(WizardWorker.class);

  /**
   * UI that receives one graph tab per corpus while graph collocations run; its graph panels do
   * the drawing and image export.
   */
  private final GraphCollUI _graphCollUI;
  /**
   * Corpus names, each opened through Factory.getDatabase by every tool; their order fixes the i
   * index used in generated file names.
   */
  private final List<String> corpora;
  private WizardWorkerProgressListener _wizardWorkerProgressListener;
  /**
   * Starts true; runToolGraphColl sets it false before each corpus, and the graph-panel callback
   * sets it back to true, which ends the worker's wait for that corpus.
   */
  private AtomicBoolean _graphCollToolFinished = new AtomicBoolean(true);
  /**
   * Tool names as given by ToolType.name(); each runTool method returns at once unless its own
   * name is in this list (the keywords step checks for words).
   */
  private List<String> tools;
  /**
   * Search-term strings, parsed separately for each corpus by Parser.parse; their order fixes the
   * j index in generated file names.
   */
  private final List<String> terms;
  /**
   * Report root: the DOCX goes here, the web report into its webreport subfolder, and everything
   * else under dataFolder.
   */
  private final String folder;
  private final String dataFolder;
  private final String reportTitle;
  /**
   * Collects every tool XML, image and corpus summary, then writes manager.xml at the end of
   * runToolsQuick.
   */
  private GeneratorManager _wizardManagerXML;
  private WizardDocManager _wizardDocManager;
  /**
   * Gate for openExplorer; it starts false.
   */
  private boolean openInExplorer = false;

  // Options relative to each tool
  private int _kwicWindowSize;
  /**
   * Unit for the KWIC displays; the Text step also uses it whenever KWIC has run.
   */
  private DM _kwicUnit;
  /**
   * Statistics handed to Keywords.calculateKeywords for each corpus's word list.
   */
  private GroovyComparisonShim _wordsFreqMain, _wordsFreqSecond, _wordsDisp;
  private FL _wordsFrequencyList; 
  /**
   * Left and right collocation windows; they are also passed to every graph-panel search and
   * written into the CPN text.
   */
  private int _graphCollLeft, _graphCollRight;
  private GroovyComparisonShim _graphCollStats;
  /**
   * Threshold values injected into the statistic's threshold code as s and o11 respectively.
   */
  private double _graphColSVal, _graphColOVal;
  private FL _graphCollUnits;
  /**
   * Shared collocates data copied from the graph panel when a corpus's graph run ends, and cleared
   * once the shared XML is written.
   */
  private Vector<Vector<Object>> _graphSharedCollData;
  /**
   * Counts graph tabs opened on the UI, one per corpus processed by runToolGraphColl.
   */
  private int _nberOfGraphCollTabs = 0;
  
  private DM _whelkUnits;
  /**
   * Maps corpus name to term to a list of (file name, Whelk table column 3) pairs sorted by file
   * name; runToolWhelk fills it and the statistical analysis reads it.
   */
  private Map<String, Map<String, List<Pair<String, String>>>> _whelkStrFreqMap;
  
  private GroovyComparisonShim _ngramsFreqMain, _ngramsFreqSecond, _ngramsDisp;
  private FL _ngramsUnit;
  private int _ngramsNgrams;
  
  private DM _textDisplay;
  
  private ProgressDialog progressDialog;

  private final String _kwicItemsNumberToReturn = "10";
  
  /**
   * KWIC rows keyed by "corpus:term", rebuilt from scratch each time runToolKWIC runs.
   */
  private Map<String, Vector<Vector<String>>> kwicMap;
  
  // the tsv folders
  private final String tsvFolderCorpora, tsvFolderWords, tsvFolderNGrams, tsvFolderKeywords, tsvFolderKwic, tsvFolderKwicX, tsvFolderWhelk, tsvFolderText, tsvFolderGraphColl;
  
  // used to find first kwic justifed postion to pass for text tool search results validation.
  private Map<String, Map<String, Pair<String, Integer>>> _kwickFirstFileInfos = new HashMap<>();
  

  /**
   * Creates the worker for the given corpora, tools and search terms.
   */
  public WizardWorker(GraphCollUI parentGraphCollUI, String title, List<String> corpora, List<String> tools, List<String> terms, String folder) {
    // Only stores state and prepares paths and generators; no corpus is opened until execution.
    // With folder "/r", dataFolder is "/r/data" and the words TSV folder is "/r/data/tsv/words".
    this._graphCollUI = parentGraphCollUI;
    this.corpora = corpora;
    this.tools = tools;
    this.terms = terms;
    this.folder = folder;
    this.dataFolder = folder+"/data";
    this.reportTitle = title;
    
    // build the tsv folders for all the tools
    tsvFolderCorpora = Paths.get(dataFolder + "/tsv/corpora").toString(); 
    // Only the words, ngrams, keywords and graphColl folders are handed to the GeneratorManager;
    // the KWIC, Whelk and Text TSV folders are used only by this class.
    Map<ToolType, String> toolTSVFolders = new HashMap<>();
    tsvFolderWords = Paths.get(dataFolder + "/tsv/" + ToolType.words.name()).toString();
    toolTSVFolders.put(ToolType.words, tsvFolderWords);
    tsvFolderNGrams = Paths.get(dataFolder + "/tsv/" + ToolType.ngrams.name()).toString();
    toolTSVFolders.put(ToolType.ngrams, tsvFolderNGrams);
    tsvFolderKeywords = Paths.get(dataFolder + "/tsv/" + ToolType.keywords.name()).toString();
    toolTSVFolders.put(ToolType.keywords, tsvFolderKeywords);
    // KWIC has two outputs: the short "(10)" variant written by runToolKWIC and the full listing
    // written by runToolKWICX under the plain kwic folder.
    tsvFolderKwic = Paths.get(dataFolder + "/tsv/" + ToolType.kwic.name() + "(10)").toString();
    tsvFolderKwicX = Paths.get(dataFolder + "/tsv/" + ToolType.kwic.name()).toString();
    tsvFolderWhelk = Paths.get(dataFolder + "/tsv/" + ToolType.whelk.name()).toString();
    tsvFolderText = Paths.get(dataFolder + "/tsv/" + ToolType.text.name()).toString(); 
    tsvFolderGraphColl = Paths.get(dataFolder + "/tsv/" + ToolType.graphColl.name()).toString();
    toolTSVFolders.put(ToolType.graphColl, tsvFolderGraphColl);  
    _wizardManagerXML = new GeneratorManager(title, terms, corpora, tools, toolTSVFolders);
    _wizardDocManager = new WizardDocManager();
    // The DOCX report is built from this template; auto-open is off, so generating the report does
    // not open the file.
    _wizardDocManager.setTemplateFile("resources/wizard/wizard-output-template.docx");
    _wizardDocManager.setAutoOpen(false);
    _wizardWorkerProgressListener = new WizardWorkerProgressListener();
    // Starts from the same empty state that runToolsQuick sets up again at the start of a run.
    resetFlags();
  }
  
  
  /**
   * Reset any appropriate flags
   */
  private void resetFlags() {
    // An empty map tells runToolText that KWIC has not run, so it must be cleared before each run.
    _kwickFirstFileInfos.clear();
    // Null here lets runToolGraphColl tell whether the graph callback delivered data for the
    // current corpus.
    this._graphSharedCollData = null;
  }


  @Override
  protected Void doInBackground() throws Exception {
    // Any exception from the tool run reaches done() through get() as an ExecutionException.
    try {
      runToolsQuick();
    } catch (Exception e) {
      throw e;
    }
    return null;
  }


  @Override
  protected void done() {
    Log.info("### done!");
    // Resets the progress bar whether the run ended normally, failed or was cancelled.
    setProgress(0);
    try {
      get();
    } catch (ExecutionException e) {
      // The cause is the exception thrown out of runToolsQuick, such as a failing corpus summary
      // or report generation.
      e.getCause().printStackTrace();
      LOGGER.error("Exception: ", e);
    } catch (InterruptedException e) {
      Log.info("### interrupted!");
    } catch (CancellationException e) {
      Log.info("### cancelled!");
      setProgress(0);
      publish("Cancelled!");
    }
  }


  @Override
  protected void process(List chunks) {
    // Chunks are the strings published by the progress listener, delivered in batches; only the
    // newest one of each batch is read.
    String lastString = (String)chunks.get(chunks.size() - 1);
  }
  
  /**
   * Run tools
   *
   */
  protected void runToolsQuick() throws Exception {
    // Clears KWIC and shared-graph state so that a repeated run cannot see earlier results.
    resetFlags();
    // The same cancel check recurs between steps; a cancel returns without writing any report.
    if (progressDialog != null && progressDialog.isCanceled()) return;
  
    // The corpora TSV folder must not exist yet, because createFolder throws whenever mkdirs
    // returns false, and that includes an existing directory.
    createFolder(tsvFolderCorpora);
    // Maps corpus name to summary values for the report's corpus list; counts use US grouping,
    // e.g. 1234567 becomes "1,234,567".
    Map<String, Map<String, Object>> user_corpora = new HashMap<>();
    for (String corpusName : corpora) {
      Database db = Factory.getDatabase(corpusName);
      // A corpus that cannot be loaded is logged and left out here; each later tool loads it again
      // and skips it the same way.
      Corpus c = db.loadExistingCorpus((ProgressListener) null);
      if (c == null) {
        Log.error("### missing corpus: " + corpusName);
        continue;
      }
      Map<String, Object> map = new HashMap<>();
      map.put("name", corpusName);
      map.put("short_name", corpusName);
      map.put("language", c.getLanguageString());
      map.put("text_count", NumberFormat.getNumberInstance(Locale.US).format(c.getFiles().length));
      map.put("tokens", NumberFormat.getNumberInstance(Locale.US).format(c.getFrequencyList(FL.TOKEN).n()));
      map.put("add_info", getCorpusAddInfo(c));
      // Per-term counts are computed only when one of the tools that searches terms was chosen.
      if(tools.contains(ToolType.whelk.name())
          || tools.contains(ToolType.kwic.name())
          || tools.contains(ToolType.text.name())) {
        map.put("searchterms_info", getSearchTermsInfoForCorpus(c));
      }
      user_corpora.put(corpusName, map);
      
      // print corpus file data into tsv
      StringBuilder corpusFileTSVsb = new StringBuilder("ID\tFile name\tTokens\tTypes\tLemmas\n");
      // AtomicInteger gives the lambda a counter it can change; IDs run 1, 2, 3 in the order of
      // the corpus files.
      AtomicInteger idAtomic = new AtomicInteger(1);
      Arrays.stream(c.getFiles())
      .forEach(corpusFile -> {
        corpusFileTSVsb
        .append(idAtomic.get()+"\t")
        .append(corpusFile.getName()+"\t")
        .append(corpusFile.getFrequencyList(FL.TOKEN).n()+"\t")
        .append(corpusFile.getFrequencyList(FL.TOKEN).types()+"\t")
        .append(corpusFile.getFrequencyList(FL.LEMMA).types()+"\n");
        idAtomic.set(idAtomic.get()+1);
      });
      // With j = -1 this yields dataFolder/tsv/corpora/corpora_000.tsv, which the next line
      // renames to dataFolder/tsv/corpora/<corpus>.tsv.
      String fn = getGeneratedFilename(dataFolder, "corpora", "tsv", 0, -1);
      // replace corpora_000 with corpus name
      fn = fn.replace("corpora_000", corpusName);
      // getBytes() without an argument encodes with the platform default charset.
      Files.write(Paths.get(fn), corpusFileTSVsb.toString().getBytes());
      
      user_corpora.get(corpusName).put("dataFolder", tsvFolderCorpora);
      // Each tool later opens and closes its own database handle for every corpus.
      db.close();
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;

    // Summaries are handed over only after all corpora have been read.
    this._wizardManagerXML.setUserCorpora(user_corpora);
    
    if (progressDialog != null) progressDialog.setPrefixAndMessage("KWIC: ", "Searching corpus...");
    // we want to calculate all the kwic before it is required by the text tools
    try {
      // KWIC must run before Text, because it fills _kwickFirstFileInfos, which picks the file and
      // row that Text shows.
      runToolKWIC();
      
    } catch (Exception ex) {
      // A failing tool is only logged; the remaining tools still run and the report is still
      // written.
      Log.error("Wizard Kwic tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    
    try {
      runToolKWICX();
    } catch (Exception ex) {
      Log.error("Wizard KwicX tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    
    if (progressDialog != null) progressDialog.setPrefixAndMessage("GraphColl: ", "Starting...");
    try {
      runToolGraphColl();
    } catch (Exception ex) {
      Log.error("Wizard GraphColl tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    if (progressDialog != null) progressDialog.setPrefixAndMessage("Whelk: ", "Finding distribution...");
    try {
      runToolWhelk();
    } catch (Exception ex) {
      Log.error("Wizard Whelk tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    if (progressDialog != null) progressDialog.setPrefixAndMessage("Words: ", "Finding frequencies...");
    try {
      runToolWords();
    } catch (Exception ex) {
      Log.error("Wizard Words tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    if (progressDialog != null) progressDialog.setPrefixAndMessage("Words: ", "Calculating keywords...");
    try {
      runToolWordsX();
    } catch (Exception ex) {
      Log.error("Wizard Keywords tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    if (progressDialog != null) progressDialog.setPrefixAndMessage("Ngrams: ", "Finding frequencies...");
    try {
      runToolNgrams();
    } catch (Exception ex) {
      Log.error("Wizard NGrams tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    if (progressDialog != null) progressDialog.setPrefixAndMessage("Text: ", "Displaying text...");
    try {
      runToolText();
    } catch (Exception ex) {
      Log.error("Wizard Text tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    if (progressDialog != null) progressDialog.setPrefixAndMessage("Statistical analysis: ", "Starting...");
    try {
      // Runs whether or not it is in tools; the method decides for itself whether an analysis is
      // possible and records why not.
      runToolStatsAnalysis();
    } catch (Exception ex) {
      Log.error("Wizard Stats Analysis tool failed: "+ex.getMessage());
    }
    
    if (progressDialog != null && progressDialog.isCanceled()) return;
    if (progressDialog != null) progressDialog.setPrefixAndMessage("Reports: ", "Writing report...");
    String fn_xml;
    String fn_docx;
    String fn_html;
    
    // create the manager's xml
    fn_xml = Paths.get(dataFolder + "/xml/manager.xml").toString();
    // manager.xml lists every file registered above; the DOCX is built from it and the HTML from
    // the DOCX, so these generator calls must stay in this order.
    fn_docx = Paths.get(folder + "/" + reportTitle + ".docx").toString();
    fn_html = Paths.get(dataFolder + "/index.html").toString();
    
    // html generated in /webreport
    fn_html = Paths.get(folder + "/webreport/index.html").toString();
    // The webreport folder must not already exist, since createFolder throws for an existing
    // directory.
    createFolder(Paths.get(folder + "/webreport").toString());
    _wizardWorkerProgressListener.setToolName("Manager XML");
    // Relabels the shared listener so that messages during manager generation carry this name.
    this._wizardManagerXML.setProgressListener(this._wizardWorkerProgressListener);
    _wizardManagerXML.generateXML(fn_xml);
    _wizardDocManager.generateDocX(fn_xml, fn_docx);
    _wizardDocManager.generateHtml(fn_docx, fn_html);
  }

  /**
   * Builds two lines for the report; Lemmas shows "NA" when the corpus has no lemma frequencies.
   * For example, 12000 types and no lemmas give "Types: 12,000\nLemmas: NA".
   */
  private String getCorpusAddInfo(Corpus c) {
    String types = NumberFormat.getNumberInstance(Locale.US).format(c.totals.types());
    String lemmas = c.lemmas.getFrequencies().size() > 0 ? NumberFormat.getNumberInstance(Locale.US).format(c.lemmas.getFrequencies().size()) : "NA";
    return "Types: " + types + "\n" + "Lemmas: " + lemmas;
  }
  
  /**
   * Return corpus' search terms information
   * 
   * @param c
   * @return
   */
  private Map<String,Map<String, String>> getSearchTermsInfoForCorpus(Corpus c) {
    // For each term, finds the hit count, the count per 10,000 tokens and the number of files with
    // hits, using a KWIC with zero window and the token unit.
    Map<String,Map<String, String>> searchTermsInfo = new HashMap<>();
    this.terms.forEach(st -> {
      Map<String, String> oneSearchTermInfo = new HashMap<>();
      // A window of 0 on both sides is enough, since only the hits themselves are counted.
      KWIC newKwic = new KWIC(Parser.parse(st, c), c, 0, 0);
      newKwic.computeKWIC(null, DM.TOKEN); // comp the kwic
      int freq = newKwic.getKWIC().size(); // get the freq of the search term in corpus
      // Float division keeps fractions: 25 hits in 500,000 tokens give 25 / 500000 * 10000 = 0.5.
      // A corpus with 0 tokens gives NaN or Infinity.
      float relFreq = ((float) freq / c.totals.n()) * 10000; // get the freq per 10k
      // insert all infos inside a the map of the search term
      oneSearchTermInfo.put("count", String.valueOf(freq));
      oneSearchTermInfo.put("countPer10k", String.valueOf(relFreq));
      oneSearchTermInfo.put("files_count", String.valueOf(newKwic.getFileCountWithResults()));
      // build and push map created for this search term 
      searchTermsInfo.put(st, oneSearchTermInfo);
    });
    
    return searchTermsInfo;
  }
  

  /**
   * 
   * @param lfolder
   * @throws URISyntaxException
   * @throws IOException
   */
  private void openExplorer(String lfolder)
      throws URISyntaxException, IOException {
    // Does nothing unless openInExplorer is set and the platform supports Desktop; the folder path
    // is turned into a file URI and back into a path before it is opened.
    if (!openInExplorer) {
      return;
    }
    if (!Desktop.isDesktopSupported()) {
      return;
    }
    Desktop.getDesktop().open(new File(new URI("file://" + lfolder).getPath()));  
  }

  
  /**
   * Keywords
   *
   */
  protected void runToolWordsX() throws Exception {
    
    // Keywords are produced as part of the words tool, so the same selection enables this step.
    if (!tools.contains(ToolType.words.name())) {
      return;
    }

    createFolder(Paths.get(dataFolder + "/xml/" + ToolType.keywords.name()).toString());
    createFolder(tsvFolderKeywords);

    // Every ordered pair of distinct corpora collapses into an unordered set below. Corpora A, B
    // and C give 9 ordered pairs, 6 once self-pairs are dropped, and 3 sets {A,B}, {A,C}, {B,C}.
    // With one corpus nothing is compared, and duplicate names merge in the HashSet.
    Set<List<String>> product = Sets.cartesianProduct(new HashSet(corpora), new HashSet(corpora));
    product = product.stream()
      .filter(x -> !x.get(0).equals(x.get(1)))
      .collect(Collectors.toSet());
    
    Set<Set<String>> products = product.stream()
        .filter(x -> !x.get(0).equals(x.get(1)))
        .map(x -> {
          Set<String> s = new HashSet<>();
          s.addAll(x);
          return s;
        })
        .collect(Collectors.toSet());

    int i=1;
    // i numbers the pairs in the set's iteration order, which decides which pair becomes
    // keywords_001, keywords_002 and so on.
    for (Set<String> p: products) {

      Object[] array = p.toArray();
      // The pair in name order, the order of the report's corpus list, in which it looks the comparison up.
      Arrays.sort(array);
      String c1Name = (String) array[0];
      String c2Name = (String) array[1];
      
      Database db1 = Factory.getDatabase(c1Name);
      Database db2 = Factory.getDatabase(c2Name);
      Corpus c1 = db1.loadExistingCorpus((ProgressListener) null);
      Corpus c2 = db2.loadExistingCorpus((ProgressListener) null);
      // If either corpus lacks lemma or POS data, both sides fall back to tokens, so the two lists
      // compare the same unit.
      FL fallbackFL = this._wordsFrequencyList;
      if (this._wordsFrequencyList.equals(FL.LEMMA) && (c1.lemmas.n() == 0 || c2.lemmas.n() == 0)
          || this._wordsFrequencyList.equals(FL.POS) && (c1.pos.n() == 0 || c2.pos.n() == 0)) {
        fallbackFL = FL.TOKEN;
      }

      KeywordsCombinedPanelExt panel = new KeywordsCombinedPanelExt(fallbackFL);
      panel.setCorpora(c1, c2);

      int grams = 1;  // ngrams

      // Each side builds its own frequency list with the chosen unit; the combined panel then
      // compares the two models to get positive, negative and lock words.
      KeywordsPanelExt topKeywords = new KeywordsPanelExt(c1, grams);
      topKeywords.setProgressDialog(this.progressDialog);
      KeywordsPanelExt bottomKeywords = new KeywordsPanelExt(c2, grams);
      bottomKeywords.setProgressDialog(this.progressDialog);

      System.out.println("### BEGIN setFrequencyList: " + now());
      topKeywords.setFrequencyList(fallbackFL, true);
      bottomKeywords.setFrequencyList(fallbackFL, true);
      System.out.println("### END setFrequencyList: " + now());
      
      // The keyword lists read below come from this comparison.
      panel.getResults(topKeywords.getModel(), bottomKeywords.getModel());
      Keywords kw = panel.getKeywords();
      kw.getPositive();
      kw.getNegative();
      kw.getLockwords();
      // Settings are given as semicolon-separated key:value pairs; nbPositive, nbNegative and
      // nbLockwords record the sizes of the three lists.
      WizardXMLSettings settings =  new WizardXMLSettings("grams:"+grams+";corpus_1:"+c1Name+";corpus_2:"+c2Name+";nbPositive:"+kw.getPositive().size()+";nbNegative:"+kw.getNegative().size()+";nbLockwords:"+kw.getLockwords().size()+";title:"+c1Name+" - "+c2Name+" Keywords");
      GeneratorWordsX xml = new GeneratorWordsX(kw.getPositive(), kw.getNegative(), kw.getLockwords(), settings);
      // Files carry only the pair number (j = -1), e.g. xml/keywords/keywords_001.xml and
      // tsv/keywords/keywords_001.tsv.
      String fn = getGeneratedFilename(dataFolder, ToolType.keywords.name(), "xml", i, -1);
      xml.generateXML(fn);
      _wizardManagerXML.addToolXML(ToolType.keywords.name(), fn, settings.Map());
      fn = getGeneratedFilename(dataFolder, ToolType.keywords.name(), "tsv", i, -1);
      xml.generateTSV(fn);

      // Both corpora were loaded fresh for this pair, and both handles are closed before the next
      // pair.
      db1.close();
      db2.close();
      
      i++;
    }
  }

  /**
   * Gives a year/month/day hour:minute:second timestamp for the console timing lines around
   * setFrequencyList.
   */
  private String now() {
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    LocalDateTime now = LocalDateTime.now();
    return dtf.format(now);
  }
  
  /**
   * Turns a list into at most 10 numbered rows under a heading row. For example, ["cat","dog"]
   * with headings {"#","Word"} gives [["#","Word"],["1","cat"],["2","dog"]], and an 11th value
   * would be dropped.
   */
  private List<List<String>> buildTable(ArrayList<String> list, String[] headings) {
    List<String> finalList;

    finalList = list;

    /* turn 1..n values into rows, including an index column */
    List<List<String>> list_s
      = IntStream.range(0, list.size())
                 .mapToObj(i -> {
                   List<String> item = new ArrayList<>();
                   item.add(Integer.toString(i + 1));
                   item.add(list.get(i));
                   return item;
                 }
                 )
                 .limit(10)
                 .collect(Collectors.toList());

    /* build heading row */
    List<String> heading = Arrays.asList(headings);

    /* add heading to top of list_s */
    list_s.add(0, heading);
    
    return list_s;
  }
 
  
  /**
   * Words
   *
   */
  protected void runToolWords() throws Exception {
    // Produces one Words result per corpus: statistics from Keywords.calculateKeywords using the
    // main, secondary and dispersion statistics, written as XML and TSV.
    if (!tools.contains(ToolType.words.name())) {
      return;
    }

    createFolder(Paths.get(dataFolder + "/xml/" + ToolType.words.name()).toString());
    createFolder(tsvFolderWords);

    // A skipped corpus does not use up a number, since continue bypasses i++, so the next corpus
    // takes its number.
    int i=1;
    for (String corpusName : corpora) {
      Database db = Factory.getDatabase(corpusName);
      Corpus c = db.loadExistingCorpus((ProgressListener) null);
      if (c == null) {
        Log.error("### missing corpus: " + corpusName);
        continue;
      }

      // Relabels the listener first, so that messages during the computation carry the tool's
      // display name.
      this._wizardWorkerProgressListener.setToolName(WizardProperties.toolNames.get(ToolType.words));

      Keywords search = new Keywords(c, this._wizardWorkerProgressListener);
      search.setProgressDialog(this.progressDialog);

      if (progressDialog != null && progressDialog.isCanceled()) {
        return;
      }
      
      int grams = 1;  // ngrams
      // A requested lemma or POS list falls back to tokens when the corpus has no such data (n()
      // == 0); the settings record both the requested list and the list actually used.
      FL fallbackFL = this._wordsFrequencyList;
      if (this._wordsFrequencyList.equals(FL.LEMMA) && c.lemmas.n() == 0
          || this._wordsFrequencyList.equals(FL.POS) && c.pos.n() == 0) {
        fallbackFL = FL.TOKEN;
      }
      Keywords.KeywordStats results = search.calculateKeywords(this._wordsFreqMain, this._wordsFreqSecond, this._wordsDisp, fallbackFL, grams);
      
      if (progressDialog != null && progressDialog.isCanceled()) {
        return;
      }
      
      WizardXMLSettings settings =  new WizardXMLSettings("frequencyList:"+this._wordsFrequencyList+";fallbackFreqList:"+fallbackFL+";grams:"+grams+";corpus:"+corpusName+";freqMain:"+this._wordsFreqMain+";freqSecond:"+this._wordsFreqSecond+";disp:"+this._wordsDisp+";parameters:"+this._wordsFreqMain+"/"+this._wordsDisp);
      settings.add("_title", "Corpus: " + corpusName);
      // The truncation limit comes from the wizard.xml.truncate property, or 1000 if it is unset.
      settings.add("_truncate", String.valueOf(WizardProperties.getProperty("wizard.xml.truncate", 1000)));
      GeneratorWords xml = new GeneratorWords(corpusName, results, settings);
      // Named by corpus position only, e.g. xml/words/words_002.xml for the second loaded corpus.
      String fn = getGeneratedFilename(dataFolder, ToolType.words.name(), "xml", i, -1);
      xml.generateXML(fn);
      _wizardManagerXML.addToolXML(ToolType.words.name(), fn, settings.Map());
      fn = getGeneratedFilename(dataFolder, ToolType.words.name(), "tsv", i, -1);
      xml.generateTSV(fn);

      db.close();
      
      i++;
    }
  }
  

  /**
   * Run KWIC 
   *
   */
  protected void runToolKWIC() throws Exception {
    
    // Short KWIC per corpus and term; it also fills kwicMap and _kwickFirstFileInfos for later
    // steps.
    if (!tools.contains(ToolType.kwic.name())) return;
    
    // Only the XML folder is created for this variant, because it writes no TSV.
    createFolder(Paths.get(dataFolder + "/xml/" + ToolType.kwic.name() + "(10)").toString());
    
    // Cache of all rows per "corpus:term", replaced on each run.
    this.kwicMap = new HashMap<String, Vector<Vector<String>>>();

    int i = 1;
    for (String corpusName : corpora) {
      Database db = Factory.getDatabase(corpusName);
      Corpus c = db.loadExistingCorpus((ProgressListener) null);
      if (c == null) {
        Log.error("### missing corpus: " + corpusName);
        continue;
      }

      // Every loaded corpus gets an entry even without hits, and a non-empty map is what makes
      // runToolText treat KWIC as having run.
      this._kwickFirstFileInfos.put(corpusName, new HashMap<>());
      
      // Lemma or POS falls back to tokens when the corpus has no such data.
      DM fallbackDM = this._kwicUnit;
      if (this._kwicUnit.equals(DM.LEMMA) && c.lemmas.n() == 0
          || this._kwicUnit.equals(DM.POS) && c.pos.n() == 0) {
        fallbackDM = DM.TOKEN;
      }
      
      int j = 1;
      for (String st : terms) {
        SearchTerm term = Parser.parse(st, c);
        // The same window size is used on the left and on the right.
        KWIC newKwic = new KWIC(term, c, this._kwicWindowSize, this._kwicWindowSize);

        newKwic.setProgressDialog(progressDialog);
        if (progressDialog != null && progressDialog.isCanceled()) {
          return;
        }
        // The fallback unit is used here, so a lemma or POS request on a corpus without that data
        // displays tokens.
        newKwic.computeKWIC(null, fallbackDM); // comp the kwic
        // Rows are copied cell by cell as strings from the table facade, in the table's column
        // order.
        KwicTable kwicTable = new KwicTable(newKwic);
        FacadeTableModel table = kwicTable.getFacade();
        Vector<Vector<String>> k = new Vector<>();
        for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
          Vector<String> colVector = new Vector<>();
          for (int colIndex = 0; colIndex < table.getColumnCount(); colIndex++) {
            colVector.add(table.getValueAt(rowIndex, colIndex).toString());
          }
          k.add(colVector);
        }
        // save actual search term - actual corpus KWIC to cache
          this.kwicMap.put(corpusName+":"+st, k);
        WizardXMLSettings settings = new WizardXMLSettings();
        settings.add("term", st);
        settings.add("left", Integer.toString(this._kwicWindowSize));
        settings.add("right", Integer.toString(this._kwicWindowSize));
        settings.add("corpus", corpusName);
        settings.add("unit", this._kwicUnit.toString());
        settings.add("fallbackunit", fallbackDM.toString());
        settings.add("_title", "Corpus: " + corpusName + " - Term: " + st + " - Window: " + this._kwicWindowSize + " - Unit: " + fallbackDM);
        settings.add("_truncate", "10");
        // Created before naming so that its first result's file name and nth value can be recorded
        // for runToolText, which opens the same file at the same row.
        GeneratorKWIC kwicXml = new GeneratorKWIC(corpusName, term, k, this._kwicWindowSize, this._kwicWindowSize, settings);
        // Named by corpus and term position, e.g. xml/kwic(10)/kwic(10)_001_002.xml for the second
        // term in the first corpus.
        String fn = getGeneratedFilename(dataFolder, ToolType.kwic.name() + "(10)", "xml", i, j);
        // push data into this._kwickFirstFileInfos to be passed to text tool
        this._kwickFirstFileInfos.get(corpusName).put(st, new Pair<String, Integer>(kwicXml.getFirstFileNameInRes(), kwicXml.getNthForFirstFileInRes()));
        kwicXml.generateXML(fn);
        _wizardManagerXML.addToolXML(ToolType.kwic.name(), fn, settings.Map());
        j++;
      }
      db.close();
      
      i++;
    }
  }

  
  /**
   * Run KWICX
   *
   */
  protected void runToolKWICX() throws Exception {
    
    // Full KWIC listing per corpus and term, with the truncation limit from wizard.xml.truncate;
    // these files are written but not registered with the manager.
    if (!tools.contains(ToolType.kwic.name())) return;

    createFolder(Paths.get(dataFolder + "/xml/kwic").toString());
    createFolder(tsvFolderKwicX);

    int i=1;
    for (String corpusName : corpora) {
      Database db = Factory.getDatabase(corpusName);
      Corpus c = db.loadExistingCorpus((ProgressListener) null);
      if (c == null) {
        Log.error("### missing corpus: " + corpusName);
        continue;
      }

      int j=1;
      for (String st : terms) {
        SearchTerm term = Parser.parse(st, c);
        KWIC newKwic = new KWIC(term, c, this._kwicWindowSize, this._kwicWindowSize);

        newKwic.setProgressDialog(progressDialog);
        if (progressDialog != null && progressDialog.isCanceled()) return;
        // Uses _kwicUnit as given, without the lemma/POS fallback applied in runToolKWIC.
        newKwic.computeKWIC(null, this._kwicUnit); // comp the kwic
        KwicTable kwicTable = new KwicTable(newKwic);
        // Sorting happens before the rows are copied, so the files hold the sorted order.
        kwicTable.sort();
        FacadeTableModel table = kwicTable.getFacade();
        
        Vector<Vector<String>> k = new Vector<>();
        for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
          Vector<String> colVector = new Vector<>();
          for (int colIndex = 0; colIndex < table.getColumnCount(); colIndex++) {
            colVector.add(table.getValueAt(rowIndex, colIndex).toString());
          }
          k.add(colVector);
        }

        WizardXMLSettings settings = new WizardXMLSettings();
        settings.add("term", term.getTerm());
        settings.add("left", Integer.toString(this._kwicWindowSize));
        settings.add("right", Integer.toString(this._kwicWindowSize));
        settings.add("corpus", corpusName);
        settings.add("unit", this._kwicUnit.toString());
        settings.add("_title", "Corpus: " + corpusName + " - Term: " + term.getTerm() + " - Window: " + this._kwicWindowSize + " - Unit: " + this._kwicUnit);
        settings.add("_truncate", String.valueOf(WizardProperties.getProperty("wizard.xml.truncate", 1000)));
        GeneratorKWIC kwicXml = new GeneratorKWIC(corpusName, term, k, this._kwicWindowSize, this._kwicWindowSize, settings);
        // Numbered like the short variant but under the plain kwic folder, e.g.
        // xml/kwic/kwic_001_002.xml and tsv/kwic/kwic_001_002.tsv.
        String fn = getGeneratedFilename(dataFolder, ToolType.kwic.name(), "xml", i, j);
        kwicXml.generateXML(fn);
        fn = getGeneratedFilename(dataFolder, ToolType.kwic.name(), "tsv", i, j);
        kwicXml.generateTSV(fn);

        j++;
      }

      db.close();
      i++;
    }
  }
  

  /**
   * Creates the folder and any missing parents. mkdirs returns false both on failure and when the
   * folder already exists, so each folder can be created only once per run; either case throws.
   */
  private void createFolder(String f) throws Exception {
    File newFolder = new File(f);
    boolean created = newFolder.mkdirs();
    if (!created) throw new Exception("Cannot create "+f);
  }
  
  /**
   * Graph Collocations
   *
   */
  protected void runToolGraphColl() throws Exception {
    
    // Computes collocates per corpus and term, writes them as XML and TSV, then draws one shared
    // graph per corpus and writes its shared-collocates table.
    if (!tools.contains(ToolType.graphColl.name())) return;
    
    // Besides the XML and TSV folders, an image folder receives one shared graph per corpus.
    createFolder(Paths.get(dataFolder + "/xml/" + ToolType.graphColl.name()).toString());
    createFolder(tsvFolderGraphColl);
    createFolder(Paths.get(dataFolder + "/images/" + ToolType.graphColl.name()).toString());

    // The CPN text is built once from the first threshold and reused for all later terms and
    // corpora.
    String CPNVal = null;
    
    int i=1;
    for (String corpusName : corpora) {
      List<Triplet> searchDataTriplets = new ArrayList<Triplet>();

      Database db = Factory.getDatabase(corpusName);
      Corpus corpus = db.loadExistingCorpus((ProgressListener) null);
      if (corpus == null) {
        Log.error("### missing corpus: " + corpusName);
        continue;
      }
      
      // Lemma or POS falls back to tokens when the corpus has no such data.
      FL fallbackFL = this._graphCollUnits;
      if (this._graphCollUnits.equals(FL.LEMMA)  && corpus.lemmas.n() == 0
          || this._graphCollUnits.equals(FL.POS) && corpus.pos.n() == 0) {
        fallbackFL = FL.TOKEN;
      }
      
      // main calculation (same for all graph collocations search terms of the corpus)
      GroovyComparisonShim stat = this._graphCollStats;
      // The chosen statistic's threshold code gets the s and o11 values injected, and the result
      // is the same for every term of the corpus.
      String thresholdInitCode = GUISettingsManager.getThresholdCode(stat);
      String threshold =  CodePopup.injectValuesIntoThreshold(CodePopup.CODE_REGEX, thresholdInitCode, "s", this._graphColSVal);
      threshold =  CodePopup.injectValuesIntoThreshold(CodePopup.CODE_REGEX, threshold, "o11", this._graphColOVal);
      
      // Cleared here and set true only by the graph callback after this corpus's image is saved.
      this._graphCollToolFinished.set(false);
       
      int j=1;
      for (String st : terms) {
        SearchTerm term = Parser.parse(st, corpus);
        int left = this._graphCollLeft;
        int right = this._graphCollRight;
       
        // Sentence boundaries and window correction are fixed off, and both are recorded as false
        // in the settings.
        boolean useSentenceBoundaries = false;
        assert this._graphCollStats != null;
        boolean useWindowCorrection = false;

        CollocationSearch conc;
        
        // The search collects frequencies of the units inside the left/right window around each
        // match of the term.
        conc = corpus.getCollocationSearch(term, left, right, fallbackFL, null);
        conc.setUseSentenceBoundaries(useSentenceBoundaries);
        conc.setProgressDialog(progressDialog);
        if (progressDialog != null && progressDialog.isCanceled()) {
          return;
        }
        conc.search();
        FrequencyList<String> lefts = conc.getFrequencyListLeft();
        FrequencyList<String> rights = conc.getFrequencyListRight();
        // allButMatching is the corpus list minus the window list: a word seen 40 times in the
        // corpus and 6 times inside windows keeps 34.
        FrequencyList allButMatching = new FrequencyList<>(corpus.getFrequencyList(fallbackFL));
        allButMatching.subtract(conc.getFrequencyList());
        Log.info("FL: all: " + corpus.getFrequencyList(fallbackFL).n()
            + " // within: " + conc.getFrequencyList().n() + " // without : "
            + allButMatching.n());
        // N leaves out the node's own tokens: 100,000 units in the corpus with 50 node tokens give
        // N = 99,950.
        int N = (corpus.getFrequencyList(fallbackFL).n() - conc.getNodeTokenTotal());

        StatList stats = null;
        stat.setProgressListener(null);
        stat.setUseAdjustedR(useWindowCorrection);
        stat.setProgressDialog(progressDialog);
        if (progressDialog != null && progressDialog.isCanceled()) {
          return;
        }
        // A window list without keys means there are no collocates, so an empty StatList is used
        // instead of running the statistic.
        if (!conc.getFrequencyList().keys().hasNext()) {
          stats = new StatList();
          Log.info("### No collocates found");
        } else {
            stats = stat.compareFrequencies(corpus, left, right, N,
                        conc.getMatches(), term, conc.getFrequencyList(), allButMatching,
                        conc.getTotalsByFile(), threshold, fallbackFL);
        }
        if (progressDialog != null && progressDialog.isCanceled()) {
          return;
        }
        Log.info("### stats: " + stats);
        Log.info("### stats: keys: " + stats.keys());

        // get collocates frequency
        Map<String, Integer> collFreq = new HashMap<String, Integer>();
        // For each collocate key of the statistics, looks up its whole-corpus frequency in the
        // same unit list.
        Iterator it = stats.keys();
        while (it.hasNext()) {
          String key = (String) it.next();
          Integer value = corpus.getFrequencyList(fallbackFL).get(key);
          collFreq.put(key, value);
        }
        
        WizardXMLSettings settings = new WizardXMLSettings();
        settings.add("left", Integer.toString(left));
        settings.add("right", Integer.toString(right));
        settings.add("term", st);
        settings.add("sVal", Double.toString(this._graphColSVal));
        settings.add("oVal", Double.toString(this._graphColOVal));
        settings.add("unit", this._graphCollUnits.toString());
        settings.add("fallbackunit", fallbackFL.toString());
        settings.add("useSentenceBoundaries", (useSentenceBoundaries) ? "true":"false");
        settings.add("stat", this._graphCollStats.getName());
        settings.add("useWindowCorrection", (useWindowCorrection) ? "true": "false");
        settings.add("corpus", corpusName);
        settings.add("_title", "Corpus: " + corpusName + " - Term: " + st + " - Window: " + left + " - Unit: " + fallbackFL);
        settings.add("_truncate", String.valueOf(WizardProperties.getProperty("wizard.xml.truncate", 1000)));
        if(CPNVal == null) CPNVal = getCPNVal(threshold);
        settings.add("CPN", CPNVal);
        GeneratorGraphColl xml = new GeneratorGraphColl(corpusName, term, stats, left, right, settings);
        xml.setCorpusFrequency(collFreq);
        xml.setLefts(lefts);
        xml.setRights(rights);
        this._wizardWorkerProgressListener.setToolName(WizardProperties.toolNames.get(ToolType.graphColl));
        // A GraphModel is rebuilt from this search and its statistics only to read the node's
        // comparison statistics for the XML.
        GraphModel model = new GraphModel(this._wizardWorkerProgressListener);
        model.setCorpus(corpus);
        model.recalculate(conc, term.getTerm(), stats);
        GraphModel.GraphNode node = model.getNode(term.getTerm());
        FrequencyList fl = node.getComparisonStats();
        xml.setNodeFL(fl);
        
        // write the xml and tsv files for this corpus - search term
        String fn;
        // Per-term files, e.g. xml/graphColl/graphColl_001_002.xml and the matching TSV for the
        // second term of the first corpus.
        fn = getGeneratedFilename(dataFolder, ToolType.graphColl.name(), "xml", i, j);
        xml.generateXML(fn);
        this._wizardManagerXML.addToolXML(ToolType.graphColl.name(), fn, settings.Map());
        fn = getGeneratedFilename(dataFolder, ToolType.graphColl.name(), "tsv", i, j);
        xml.generateTSV(fn);
        
        // insert one triplet for each search term that we can pass to the GraphCollUI graph panel
        searchDataTriplets.add(new Triplet(term, stats, conc));

        j++;
      } //for (String st : terms) {
      
      // generate the img for all the search terms (shared graph)
      String fn;
      // Only the folder of this path is used: the image becomes images/graphColl/<corpus>.png,
      // whatever the values of i and j.
      fn = getGeneratedFilename(dataFolder, ToolType.graphColl.name(), "images", i, j);
      File file = new File(fn);
      String parent = file.getParent();
      fn = Paths.get(parent, corpusName+".png").toString();
      this._wizardManagerXML.addImageXML(ToolType.graphColl.name(), corpusName, terms, fn);
     
      // setup the graph panels and the searches for multiple terms
      GraphPanel gp = new GraphPanel(corpus, threshold, stat);
      this._graphCollUI.newGraphTabWizard(gp, new GraphPanel(corpus, threshold, stat));
      this._nberOfGraphCollTabs++;
      // capture variables
      final String finalThreshold = threshold;
      final String finalFn = fn;      
      // short wait before starting the searches
      Thread.sleep(5000);
      // generate all the graphs
      generateGraphPanelSearches(gp, 0, searchDataTriplets, corpus, stat, finalThreshold, finalFn,
          // capture the gp and generate img after all the searches
          () -> {
            // allow shared graph tool xml to generate
            this._graphCollToolFinished.set(true);});

      // wait for thread to finish
      while(!this._graphCollToolFinished.get()) {}
      
      // generate the shared graph collocations xml and tsv 
      // the fn for the graph calculated from above (already exists)
      String tsvFn = getGeneratedFilename(dataFolder, ToolType.graphColl.name(), "tsv", i, -1);
      file = new File(tsvFn);
      parent = file.getParent();
      // get the name of the file constructed above get tsvFn after last '_' char
      tsvFn = Paths.get(parent, ToolType.sharedGraphColl.name()+tsvFn.substring(tsvFn.lastIndexOf("_"))).toString();
      WizardXMLSettings settings =  new WizardXMLSettings();
      settings.add("corpus", corpusName);
      settings.add("tsvFn", tsvFn);
      // If the callback left no data, an empty table is written rather than skipping the shared
      // output.
      GeneratorSharedGraphColl xml = new GeneratorSharedGraphColl(corpusName, this._graphSharedCollData != null ? this._graphSharedCollData : new Vector<>(), settings);
          fn = getGeneratedFilename(dataFolder, ToolType.graphColl.name(), "xml", i, -1);
      file = new File(fn);
      parent = file.getParent();
      // The XML is renamed the same way: xml/graphColl/graphColl_001.xml becomes
      // xml/graphColl/sharedGraphColl_001.xml.
      fn = Paths.get(parent, ToolType.sharedGraphColl.name()+fn.substring(fn.lastIndexOf("_"))).toString();
      xml.generateXML(fn);
      this._wizardManagerXML.addToolXML(ToolType.sharedGraphColl.name(), fn, settings.Map());
      xml.generateTSV(tsvFn);
      // Cleared so that the next corpus cannot write this corpus's shared data.
      this._graphSharedCollData = null;

      db.close();
      
      i++;
    } //for (String corpusName : corpora) {
    
    // After all corpora, the global UI brings the wizard tab to the front.
    ObteroBox.getGlobalUI().focusWizardTab();
  }

  
  /**
   * Generate the graphs for all search terms for a single corpus
   * @param gp graph panel
   * @param tripletIndex index of the triplet to generate
   * @param triplets all the triplets
   * @param corpus 
   * @param stat 
   * @param threshold 
   * @param grapImgPath 
   */
  private void generateGraphPanelSearches(GraphPanel gp, int tripletIndex, List<Triplet> triplets, Corpus corpus, GroovyComparisonShim stat, String threshold, String grapImgPath, Runnable runAtEnd) {
    // Chains the graph-panel searches through callbacks: triplet k is searched, and its completion
    // callback starts triplet k+1. After the last one the image is saved, the shared collocates
    // data are copied, the panel is destroyed and runAtEnd runs. With three terms: search 0,
    // search 1, search 2, save image, runAtEnd. The list must not be empty, since get(0) would
    // throw.
    Triplet<SearchTerm, StatList, CollocationSearch> t = triplets.get(tripletIndex);
    int tripletsSize = triplets.size();
    
    // does all searches recursively
    gp.collocationSearchExtCall(t.getValue2(), t.getValue0(), t.getValue1(), corpus, stat, threshold, this._graphCollLeft, this._graphCollRight,
        () -> {
          // recursive call inside the callable
          if(tripletIndex < tripletsSize-1) {
            generateGraphPanelSearches(gp, tripletIndex + 1, triplets, corpus, stat, threshold, grapImgPath, runAtEnd);
            // finished the triplets for this corpus
          } else {
            // make img from all the nodes
            gp.saveGraphImg(grapImgPath,
                () -> {
                  // retrieve the collocation shared data
                  this._graphSharedCollData = gp.getSharedCollocatesData();
                  gp.destroy();
                  // execute the passed callable when finished
                  runAtEnd.run();
                });
          }
      });
  }
  

  public int getNberOfGraphCollTabs() {
    return _nberOfGraphCollTabs;
  }
  
  
  /**
   * build the CPN value for this search filter from o11, s and c1
   * @param threshold
   * @return
   */
  private String getCPNVal(String threshold) {
    // Reads s, o11 and c1 from the threshold code. A missing or negative o11 takes the value of s,
    // and a missing or negative c1 takes the value of o11. For example, s = 3 alone with windows
    // 5/5 gives "<stat name> (3.0)/ L5-R5/ C: 3.0-NC: 3.0".
    HashMap<String, String> thresholds = CodePopup.getThresholdValues(threshold, CodePopup.CODE_REGEX);
    String o11Index = "o11"; String sIndex = "s"; String c1Index = "c1";
    double o11 = -1.0, s = 0.0, c1 = -1.0;
    if(thresholds.containsKey(o11Index)) o11 = Double.parseDouble(thresholds.get(o11Index));
    if(thresholds.containsKey(sIndex)) s = Double.parseDouble(thresholds.get(sIndex));
    if(thresholds.containsKey(c1Index)) c1 = Double.parseDouble(thresholds.get(c1Index));
    if(o11 < 0) o11 = s;
    if(c1 < 0) c1 = o11;
    return this._graphCollStats.getName() + " (" +s+ ")/ L"+this._graphCollLeft+"-R"+this._graphCollRight+"/ C: "+c1+"-NC: "+o11;
  }
  
  
  /**
   * Return the TSV XML filename for the actual tool.
   *
   * @param type
   * @param i
   * @param j
   * @return
   */
  private String getGeneratedFilename(String folder, String tool, String type, int i, int j) {
    // Builds folder/type/tool/tool_iii[_jjj].type with three-digit zero padding, and j = -1 leaves
    // out the second number. For example, ("d", "kwic", "xml", 2, 3) gives
    // d/xml/kwic/kwic_002_003.xml, and with j = -1 it gives d/xml/kwic/kwic_002.xml. Numbers above
    // 999 widen the field.
    String is = String.format("%03d", i);
    if (j > -1) {
      String js = String.format("%03d", j);
      String fn = Paths.get(folder + "/" + type + "/" + tool + "/" + tool + "_" + is + "_" + js + "." + type).toString();
      return fn;
    }

    String fn = Paths.get(folder + "/" + type + "/" + tool + "/" + tool + "_" + is + "." + type).toString();
    return fn;
  }

  /**
   * Whelk.
   *
   */
  protected void runToolWhelk() throws Exception {
    // The report run: it honours the tool selection and writes files.
    runToolWhelk(false);
  }

  protected void runToolWhelk(boolean backgroundCall) throws Exception {
    
    // In background mode the tool selection is ignored, no folder or file is written and
    // cancellation is not checked; only _whelkStrFreqMap is filled, for the statistical analysis.
    if (!backgroundCall && !tools.contains(ToolType.whelk.name())) return;
    
    if(!backgroundCall) {
      createFolder(Paths.get(dataFolder + "/xml/" + ToolType.whelk.name()).toString());
      createFolder(tsvFolderWhelk);
    }

    // Rebuilt on every call, so each call replaces the data of any earlier one.
    this._whelkStrFreqMap = new HashMap<>();
    int i=1;
    for (String corpusName : corpora) {
      Database db = Factory.getDatabase(corpusName);
      
      Corpus corpus = db.loadExistingCorpus((ProgressListener) null);
      if (corpus == null) {
        Log.error("### missing corpus: " + corpusName);
        continue;
      }

      // save corpus-freq map inside the whelk str map
      this._whelkStrFreqMap.put(corpusName, new HashMap<>());
      
      this._wizardWorkerProgressListener.setToolName(WizardProperties.toolNames.get(ToolType.whelk));
      Whelk whelk = new Whelk(this._wizardWorkerProgressListener);
      whelk.setProgressDialog(this.progressDialog);
      
      if (!backgroundCall && progressDialog != null && progressDialog.isCanceled()) return;
      // Runs once per corpus, before the term loop queries file frequencies from the same Whelk
      // object.
      whelk.corpusBreakdown(corpus);
      if (!backgroundCall && progressDialog != null && progressDialog.isCanceled()) return;
      
      int j=1;
      for (String st : terms) {
        SearchTerm term = Parser.parse(st, corpus);
        // A window of 0 is used on both sides; Whelk only needs the matches in each file.
        int windowSize = 0; // no need to close around any search for whelk
        DM unit = this._whelkUnits;
        KWIC newKwic = new KWIC(term, corpus, windowSize, windowSize);
        newKwic.computeKWIC(null, unit); // comp the kwic
        DefaultTableModel freqs = whelk.fileFrequencies(corpus, newKwic);        
        
        // iterate through the frequencies and push them into the map for this term)
        int rows = freqs.getRowCount();
        // Sorted below by file name as plain strings, so "file10" comes before "file2". This keeps
        // the rows of one corpus aligned across terms in the statistical analysis.
        List<Pair<String, String>> relFreqsList = new ArrayList<>(rows);
        for (int row = 0; row < rows; row++) {
          // Column 0 supplies the file name and column 3 the value kept for analysis, both as
          // strings.
          relFreqsList.add(new Pair(freqs.getValueAt(row, 0).toString(), freqs.getValueAt(row, 3).toString()));
        }
        // sort it by the corpus file names in alphaNumberic order
        relFreqsList.sort(Comparator.comparing(Pair::getValue0));
        // add each search term and their values to the map for this corpus
        this._whelkStrFreqMap.get(corpusName).put(st, relFreqsList);
        
        if(!backgroundCall) {
          WizardXMLSettings settings =  new WizardXMLSettings();
          settings.add("corpus", corpusName);
          settings.add("left", Integer.toString(windowSize));
          settings.add("right", Integer.toString(windowSize));
          settings.add("term", st);
          settings.add("unit", unit.toString());
          // csvFn records a CSV path in the same numbering; this method itself writes only the XML
          // and TSV.
          settings.add("csvFn", getGeneratedFilename(dataFolder, ToolType.whelk.name(), "csv", i, j));
          settings.add("count", String.valueOf(rows));
          settings.add("_title", "Corpus: " + corpusName + " - Term: " + st + " - Window: " + windowSize + " - Unit: " + unit);
          GeneratorWhelk xml = new GeneratorWhelk(corpusName, term, freqs, settings);
          String fn = getGeneratedFilename(dataFolder, ToolType.whelk.name(), "xml", i, j);
          xml.generateXML(fn);
          _wizardManagerXML.addToolXML(ToolType.whelk.name(), fn, settings.Map());
          fn = getGeneratedFilename(dataFolder, ToolType.whelk.name(), "tsv", i, j);
          xml.generateTSV(fn);
        } //if(!backgroundCall) 
          
        j++;
      }
  
      db.close();
      
      i++;
    }
  }
  
  
  /**
   * NGrams.
   *
   */
  protected void runToolNgrams() throws Exception {
    // One n-gram result per corpus, computed by Keywords statistics over the corpus's n-gram list.
    if (!tools.contains(ToolType.ngrams.name())) return;

    createFolder(Paths.get(dataFolder + "/xml/" + ToolType.ngrams.name()).toString());  
    createFolder(Paths.get(tsvFolderNGrams).toString());
    
    int i=1;
    for (String corpusName : corpora) {

      Database db = Factory.getDatabase(corpusName);
      Corpus c = db.loadExistingCorpus(null);
      if (c == null) {
        Log.error("### missing corpus: " + corpusName);
        continue;
      }
      
      // grams is the n chosen by the user, and the unit falls back to tokens as in the other
      // tools.
      int grams = this._ngramsNgrams;
      FL fallbackFL = this._ngramsUnit;
      if (this._ngramsUnit.equals(FL.LEMMA) && c.lemmas.n() == 0
          || this._ngramsUnit.equals(FL.POS) && c.pos.n() == 0) {
        fallbackFL = FL.TOKEN;
      }
      
      this._wizardWorkerProgressListener.setToolName(WizardProperties.toolNames.get(ToolType.ngrams));
      Ngram ngrams = new Ngram(grams, fallbackFL, this._wizardWorkerProgressListener);
      // The n-gram list is built over the whole corpus and then serves as the bag of words for the
      // statistics.
      ngrams.search(c);
      
      
      // ngrams was just constructed, so target ends up as the n-gram bag rather than the corpus.
      BagOfWords target = c;  // default of using a corpus
      if (ngrams != null) {
        target = ngrams;
      }  
      
      Keywords search = new Keywords(target, this._wizardWorkerProgressListener);
      search.setProgressDialog(this.progressDialog);

      GroovyComparisonShim freqMain = this._ngramsFreqMain;
      GroovyComparisonShim freqSecond = this._ngramsFreqSecond;
      GroovyComparisonShim disp = this._ngramsDisp;
      // Uses the same three-statistic computation as the Words tool, but over n-grams.
      Keywords.KeywordStats results = search.calculateKeywords(freqMain, freqSecond, disp, fallbackFL, grams);

      
      if (progressDialog != null && progressDialog.isCanceled()) {
        return;
      }
      
      WizardXMLSettings settings =  new WizardXMLSettings("grams:"+grams+";freqMain:"+freqMain+";freqSecond:"+freqSecond+";disp:"+disp+";frequencyList:"+this._ngramsUnit+";fallbackFreqList:"+fallbackFL+";corpus:"+corpusName);
      settings.add("_title", "Corpus: " + corpusName);
      settings.add("_truncate", String.valueOf(WizardProperties.getProperty("wizard.xml.truncate", 1000)));
      GeneratorNgrams xml = new GeneratorNgrams(corpusName, results, settings);
      String fn = getGeneratedFilename(dataFolder, ToolType.ngrams.name(), "xml", i, -1);
      xml.generateXML(fn);
      _wizardManagerXML.addToolXML(ToolType.ngrams.name(), fn, settings.Map());
      fn = getGeneratedFilename(dataFolder, ToolType.ngrams.name(), "tsv", i, -1);
      xml.generateTSV(fn);

      db.close();
      // release the n-gram data before the next corpus
      ngrams = null;
      search = null;
      target = null;
      // System.gc is only a request, and the JVM may ignore it.
      System.gc();
      
      i++;
    }
  }

  
  /**
   * Text.
   *
   */
  protected void runToolText() throws Exception {
    
    // For each corpus and term, finds one hit in a file and writes up to five lines of that file's
    // text around it, with the term's token positions.
    if (!tools.contains(ToolType.text.name())) return;
    
    createFolder(Paths.get(dataFolder + "/xml/" + ToolType.text.name()).toString());  
    createFolder(tsvFolderText);

    int i=1;
    for (String corpusName : corpora) {
      Database db = Factory.getDatabase(corpusName);
      
      Corpus c = db.loadExistingCorpus((ProgressListener) null);
      if (c == null) {
        Log.error("### missing corpus: " + corpusName);
        continue;
      }

      // check if kwic has ran and if it's the case set the display mode to the kwic mode
      // if not use the text display mode
      DM displayMode = (this._kwickFirstFileInfos.size() > 0) ? this._kwicUnit : this._textDisplay;
      // The display mode follows KWIC's unit when KWIC ran (the shared map is non-empty),
      // otherwise the Text setting; either falls back to tokens without lemma or POS data.
      DM fallbackDM = displayMode;
      if (displayMode.equals(DM.LEMMA) && c.lemmas.n() == 0
          || displayMode.equals(DM.POS) && c.pos.n() == 0) {
        fallbackDM = DM.TOKEN;
      }

      int j=1;
      for (String st : terms) {

        SearchTerm term = Parser.parse(st, c);
        Text text = new Text(c);
        // This search only lists which files hold matches.
        KWIC newKwic = new KWIC(term, c, 0, 0); // no need to show kwic just used to find indexs of files that have results
        
        newKwic.setProgressDialog(progressDialog);
        if (progressDialog != null && progressDialog.isCanceled()) return;
        newKwic.computeKWIC(null, fallbackDM); // comp the kwic
        ArrayList<Integer> fileOccurrences = newKwic.getOccurrenceFileIndexs();

        // A term without hits in this corpus is skipped without writing a file.
        if (fileOccurrences.size() == 0) {
          Log.error("### cannot find index!");
          continue;
        }
        
        CorpusFile corpusFile = null;
        try {
          // With KWIC results, the file is found by the name KWIC recorded for this corpus and
          // term, so Text shows the same hit; otherwise the first file holding a match is used. A
          // missing corpus or term entry throws inside the try, and the term is skipped.
          if(this._kwickFirstFileInfos.size() > 0) {
            // keep searching until the first file of kwic has been found in the list
            for(CorpusFile file : c.getFiles()) {
              if(file.getName().equals(this._kwickFirstFileInfos.get(corpusName).get(st).getValue0())) {
                corpusFile = file;
                break;
              }
            }
          } else {
            corpusFile = c.getFiles()[fileOccurrences.get(0)];
          }
        } catch (Exception ex) {
          LOGGER.error("Cannot find corpus file: Exception: ", ex);
          continue;
        }

        // The row to select in the popup is the nth value recorded by KWIC, or 1 when KWIC did not
        // run.
        int finalRow = (this._kwickFirstFileInfos.size() > 0) ? this._kwickFirstFileInfos.get(corpusName).get(st).getValue1() : 1;

        SearchTerm search = newKwic.getTerm();
        DM dm = DM.getFromSearchTerm(search);
        // The term is turned into a string search in the unit derived from the term itself, to
        // search the popup's text.
        SearchTerm textSearch = search.toStringSearchTerm(dm);

        // search the text popup window and find the exact place for foundLineIndex
        TextPopup textPopup = new TextPopup(c, corpusFile, dm, false, true);
        // The popup loads the file's text; a separate SwingWorker waits for loading in 250 ms
        // steps, runs the search, and signals success through readyToContinue or failure through
        // searchFailed.
        AtomicBoolean readyToContinue = new AtomicBoolean(false);
        AtomicBoolean searchFailed = new AtomicBoolean(false);
        SwingWorker later = new SwingWorker() {
          protected Object doInBackground() throws Exception {
            try {
              while(textPopup.isLoading()) Thread.sleep(250);
              textPopup.search(textSearch, finalRow, () -> readyToContinue.set(true));
            } catch (Exception e) {
              searchFailed.set(true);
              throw e;
            }
            return null;
          }

          @Override
          protected void done() {
            try {
              get();
            } catch (ExecutionException e) {
              e.getCause().printStackTrace();
              String msg = String.format("Unexpected problem: %s", e.getCause().toString());
              // Failures are shown in a dialog; searchFailed is already set by then, which ends
              // the wait below.
              JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        };
        
        // From here the worker thread waits for this search.
        later.execute();

        // wait for finish
        while (!readyToContinue.get() && !searchFailed.get()) {
          // The worker thread polls every 250 ms until the search reports success or failure; a
          // cancel returns from the whole Text step.
          if (progressDialog != null && progressDialog.isCanceled()) return;
          Thread.sleep(250);
        }
        // A failed search skips this term.
        if (!readyToContinue.get()) {
          Log.error("### text search failed!");
          continue;
        }

        // Line of the file text selected by the search; it becomes the centre of the context
        // below.
        int fileTextLine = textPopup.getFileLineOfCurrentSelectedRow();

        // pick the token positions of the search term in the line
        List<String> posSearchTerm = new ArrayList<>();
        String lineText = textPopup.geFileLineTextOfCurrentSelectedRow();
        String[] parts = GUIUtils.defaultSplit(lineText);
        String[] clean = parts;
        // Use custom column split
        String p = c.getPunctuationChars();
        String w = c.getWordSplitChars();
        // parts keeps punctuation, while clean has it removed for matching; both are split with
        // the corpus's own punctuation and word-split characters.
        parts = GUIUtils.split(lineText, p, w);
        clean = GUIUtils.removePunctuationAndSplit(lineText, p, w);
        // max is the number of units in the term. Each window of max consecutive cleaned units is
        // joined with spaces and matched, and the start of every match is recorded. For example, a
        // two-unit term over five parts tests starts 0 to 3 and stops at 4, where the window would
        // pass the end.
        int max = textSearch.sizeOfTerms();
        boolean done = false;
        // Note - cleaning of input doc reduces e.g. }]) to ] but
        // <query> still contains all punctuation
        for (int pos = 0; pos < parts.length && !done; pos++) { // original text length
          String token = parts[pos];
          int start = pos;
          int end = pos + (max - 1);
          // process entire set of parts
          if (end >= parts.length) {
            done = true;
          } else {
            String window = clean[start];
            for (int index = start + 1; index <= end; index++) {
              window += " " + clean[index];
            }
            boolean pass = textSearch.matches(window);
            if (pass) {
              posSearchTerm.add(String.valueOf(start));
            }
          }
        }

        // With no position found the term cannot be marked in the line, so the term is skipped.
        if(posSearchTerm.size() == 0) {
          Log.error("### cannot find search term!");
          continue;
        }
        
        // get the text surrounding position and build the actual position line inside the array of strings
        ArrayList<String> ft = text.getFullText(null, corpusFile, fallbackDM);

        // find the index startIndex param (which is two lines before foundIndex)
        int firstLineToShow = (fileTextLine >= 2) ? fileTextLine-2 : 0;
        int lastLineToShow = (fileTextLine + 2 < ft.size()) ? fileTextLine+2 : ft.size()-1;

        // build an array with up to five lines, two lines before and two lines after 
        Log.info("### "+corpusName+":"+st+" - startIndex/foundIndex/endIndex:"+firstLineToShow+"/"+fileTextLine+"/"+lastLineToShow);
        // Index of the term's line within contextLines, written as termLineIndex.
        int termLineIndex = fileTextLine-firstLineToShow;
        List<String> contextLines = new ArrayList<>();
        for(int x = firstLineToShow; x <= lastLineToShow; x++) {
          if (x == fileTextLine) {
            termLineIndex =  fileTextLine - firstLineToShow;
          }
          contextLines.add(ft.get(x));
        }

        WizardXMLSettings settings = new WizardXMLSettings();
        settings.add("term", st);
        settings.add("termPositions", String.join(",", posSearchTerm));
        settings.add("termLineIndex", String.valueOf(termLineIndex));
        settings.add("left", Integer.toString(0));
        settings.add("right", Integer.toString(0));
        settings.add("corpus", corpusName);
        settings.add("unit", displayMode.toString());
        settings.add("fallbackunit", fallbackDM.toString());
        settings.add("_title", "Corpus: " + corpusName + " - Term: " + st + " - Window: " + this._kwicWindowSize + " - Unit: " + fallbackDM);
        settings.add("_truncate", String.valueOf(WizardProperties.getProperty("wizard.xml.truncate", 1000)));
        // The KWIC generator is reused here with its list-of-lines constructor for the context
        // lines.
        GeneratorKWIC kwicXml = new GeneratorKWIC(corpusName, term, contextLines, settings);
        String fn = getGeneratedFilename(dataFolder, ToolType.text.name(), "xml", i, j);
        kwicXml.generateXML(fn);
        _wizardManagerXML.addToolXML(ToolType.text.name(), fn, settings.Map());
        fn = getGeneratedFilename(dataFolder, ToolType.text.name(), "tsv", i, j);
        kwicXml.generateTSV(fn);

        j++;
      }

      db.close();
      
      i++;
    }
  }

  
  private void runToolStatsAnalysis() {
    // Decides whether an analysis is possible and records why not in conditionStopper. Only
    // corpora with at least 10 files count. With one such corpus the terms are correlated; with
    // several, each term is compared across corpora. Each data matrix is written to CSV and posted
    // to the stats service, whose result text and plot image are listed in statsAnalysis.xml,
    // which is written even when a stopper is set.
    GeneratorStatsAnalysis.ConditionsStopper conditionStopper = GeneratorStatsAnalysis.ConditionsStopper.None;
    int corporasNb = 0;
    List<String> corporaSubSet = null;
    Vector<Quartet<String,String,String, String>> results = new Vector<>();
    
    progressDialog.setPrefixAndMessage("Statistical analysis: ", "Preparing...");

    // Stop when debugging is enabled or there are no search terms, when no corpus has at least 10 texts,
    // when there is a single corpus with a single search term, or when the whelk tool failed
    if(WizardProperties.getProperty("wizard.debug.enabled", false) || terms.size() == 0) {
      // Debug mode is reported as NoSearchTerm, the same as an empty term list.
      conditionStopper = GeneratorStatsAnalysis.ConditionsStopper.NoSearchTerm;
    } else  {
      // keep only the corpora having at least 10 files
      corporaSubSet = this.corpora.stream().filter(c -> {
        Database db = Factory.getDatabase(c);
        boolean res = db.loadExistingCorpus(null).getFiles().length >= 10;
        db.close();  
        return res;
      })
      .collect(Collectors.toList());
      corporasNb = corporaSubSet.size();
      
      if(corporasNb == 0) {
        conditionStopper = GeneratorStatsAnalysis.ConditionsStopper.NotEnoughTextCorpora;
      } else if(corporasNb < 2 && terms.size() < 2) {
        // One eligible corpus with one term leaves nothing to correlate or compare.
        conditionStopper = GeneratorStatsAnalysis.ConditionsStopper.NotEnoughSearchTermsOrCorpora;
      } else {
        // The analysis reads _whelkStrFreqMap; when Whelk was not selected, the map is filled here
        // in background mode without writing Whelk files.
        if(!tools.contains(ToolType.whelk.name())) {
          try {
            progressDialog.setPrefixAndMessage("Statistical analysis: ", "Getting frequencies...");
            runToolWhelk(true);
          } catch (Exception e) {
            conditionStopper = GeneratorStatsAnalysis.ConditionsStopper.WhelkToolError;
            Log.error("The wizard cannot do analysis because of Whelk error.", e);
          }
        }
        
        if(conditionStopper.equals(GeneratorStatsAnalysis.ConditionsStopper.None)) {
          try {
            progressDialog.setPrefixAndMessage("Statistical analysis: ", "Preparing query data ...");
            if (progressDialog != null && progressDialog.isCanceled()) {
              return;
            }
            
            int searchTermIndex = 1;
            // With one corpus, the first pass builds a single matrix holding every term, and the
            // loop then breaks. With several corpora, each term gets its own matrix and request.
            for(String st: terms) {
              // this is the data to send to the stats server
              List<List<String>> dataMatrix = new ArrayList<>();
              // Row count: the single corpus's list for this term, or the longest list for this
              // term over every corpus in the map.
              StringBuilder csvContentSb = new StringBuilder();
              
              // get the longest set of frequencies
              int freqRowsNber = (corporasNb == 1) ? this._whelkStrFreqMap.get(corporaSubSet.get(0)).get(st).size()
                  : this._whelkStrFreqMap.entrySet()
                  .stream()
                  .max(Comparator.comparingInt(kv -> kv.getValue().get(st).size())) // kv.getValue() != corpora->Map<String,List<Pair<String,String>>> -> get(st) -> List<Pair<String,String>>
                  .get().getValue().get(st).size();
              
              // put header into target
              // for a single corpus: header = searchTerms
              if(corporasNb == 1) {
                // Header names replace whitespace with "_", and names of 20 characters or more are
                // cut to the first 9, "..." and the last 8: "the quick brown fox jumps" becomes
                // "the_quick...ox_jumps".
                List<String> header = terms
                    .stream()
                    .map(t -> {
                      String temp = t.replaceAll("\\s+", "_");
                      if(temp.length() >= 20) temp = temp.substring(0,9) + "..." + temp.substring(temp.length()-8);
                      return temp;
                    })
                    .collect(Collectors.toList());
                // The CSV copy differs from the posted matrix: it has ID and FileName columns,
                // with file names taken from the first term's list, while the matrix has only ID
                // and the values.
                csvContentSb.append(String.join("\t", header));
                header.add(0, "ID");
                dataMatrix.add(header);
                // push the file and file IDs
                csvContentSb.insert(0, "ID\tFileName\t");
                for(int freqRowIndex = 0; freqRowIndex < freqRowsNber; freqRowIndex++) {
                  // insert the rows
                  csvContentSb.append("\n" + (freqRowIndex+1) + "\t" +  this._whelkStrFreqMap.get(corporaSubSet.get(0)).get(terms.get(0)).get(freqRowIndex).getValue0());
                  dataMatrix.add(new ArrayList<>());
                  dataMatrix.get(freqRowIndex+1).add(String.valueOf(freqRowIndex+1));
                  // insert all the frequencies (term/relFreq) for one corpus
                  for (String st2: terms) {
                    dataMatrix.get(freqRowIndex+1).add(this._whelkStrFreqMap.get(corporaSubSet.get(0)).get(st2).get(freqRowIndex).getValue1());
                    csvContentSb.append("\t"+this._whelkStrFreqMap.get(corporaSubSet.get(0)).get(st2).get(freqRowIndex).getValue1());
                  }
                }
              } else {
                // Corpus columns keep only letters, digits and "_", and other characters become
                // "_": "my-corpus 2" becomes "my_corpus_2".
                List<String> header = corporaSubSet
                    .stream()
                    .map(t -> t.replaceAll("[^A-Za-z0-9_]", "_"))
                    .collect(Collectors.toList());
                header.add(0, "ID");
                dataMatrix.add(header);
                
                // push ONLY ONE search term (st) into the data matrix
                for(int freqRowIndex = 0; freqRowIndex < freqRowsNber; freqRowIndex++) {
                  // insert the rows
                  dataMatrix.add(new ArrayList<>());
                  dataMatrix.get(freqRowIndex+1).add(String.valueOf(freqRowIndex+1));
                  // insert all the frequencies (term/relFreq) for all corpuses
                  for (String c: corporaSubSet) {
                    // check whether this corpus has a row at this index for the actual search term
                    if(freqRowIndex < this._whelkStrFreqMap.get(c).get(st).size()) {
                      dataMatrix.get(freqRowIndex+1).add(this._whelkStrFreqMap.get(c).get(st).get(freqRowIndex).getValue1());
                    } else {
                      // Corpora with fewer files than the longest list get "NA" in the missing
                      // rows.
                      dataMatrix.get(freqRowIndex+1).add("NA");
                    }
                  }
                }
              }
              // build the data string by joining all lines for one search term
              String dataMatrixLine = String.join("\n", dataMatrix.stream().map(ls -> String.join("\t", ls )).collect(Collectors.toList()));
       
              // build csv file name for save the matrix to disc for this st
              String csvFileName = corporasNb > 2 ? st.replaceAll("[^A-Za-z0-9_]","_") + "_ANOVA.csv" : 
                    corporasNb > 1 ? st.replaceAll("[^A-Za-z0-9_]","_") + "_ttest.csv" : 
                    terms.size() > 2 ? "multi_correlation.csv" : "correlation.csv";
                
              // write the data matrix for search terms session
              Path csvDataPath = Paths.get(this.dataFolder + "/csv" + "/" + ToolType.statsAnalysis.name() + "/"  + csvFileName);
              // Three or more corpora give <term>_ANOVA.csv and two give <term>_ttest.csv. One
              // corpus gives multi_correlation.csv with more than two terms, otherwise
              // correlation.csv. In the term, characters other than letters, digits and _ become
              // _.
              String csvDataFn = csvDataPath.toString();
              // create the folder for csv 
              try {
                // A failure here is only printed, and the write below still runs.
                createFolder(Paths.get(this.dataFolder + "/csv" + "/" + ToolType.statsAnalysis.name()).toString());
              } catch (Exception e) {
                e.printStackTrace();
              }
              // actual write of the file to the wizard's report location folder
              Files.write(csvDataPath, (corporasNb == 1) ? csvContentSb.toString().getBytes() : dataMatrixLine.getBytes());
              
              HttpClient out = HttpClients.createDefault();
              // The service address comes from the wizard.statsurl property, with a built-in
              // default.
              HttpPost post = new HttpPost(WizardProperties.getProperty("wizard.statsurl", "http://stats-service.example/stats_wizard.php"));

              List<NameValuePair> params = new ArrayList<>();
              // a = number of eligible corpora, b = number of terms for one corpus or 1 otherwise,
              // c = the tab- and newline-separated matrix text, d = the shortened term; all are
              // form-encoded as UTF-8.
              params.add(new BasicNameValuePair("a",  String.valueOf(corporasNb)));
              params.add(new BasicNameValuePair("b",  (corporasNb == 1) ? String.valueOf(terms.size()) : "1"));
              params.add(new BasicNameValuePair("c", dataMatrixLine));
              // push one by one each search term to build a new report.xml for each
              String shortST = st.replaceAll("\\s+", "_");
              if(shortST.length() >= 20) shortST = shortST.substring(0,9) + "..." + shortST.substring(shortST.length()-8);
              params.add(new BasicNameValuePair("d", shortST));

              post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
              
              progressDialog.setPrefixAndMessage("Statistical analysis: ", "Lancaster Stats Tools online...");
              HttpResponse response = out.execute(post);
 
              // here we have the result in entity
              HttpEntity entity = response.getEntity();
              // store the entity into a variable
              if (entity != null) {
                // The reply is read whole as UTF-8. Its <result>…</result> body, trimmed and
                // XML-escaped, becomes the analysis text, and empty strings stand for a missing
                // text or image.
                String responseContent = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8.name());
                // check for wrong results here
                if(responseContent.equals("Incorrect data passed.")) {
                  conditionStopper = GeneratorStatsAnalysis.ConditionsStopper.ParamsError;
                  Log.error("The parameters sent online for the stats analysis are wrong.");
                  break;
                }
                
                // get the results
                String resEscapedStr = "";
                // plot local fn
                String imgLocalFn = "";
                // we have the response | get the <result></result> part and escape xml characters from inside it
                String imgTokenPart = "<img src=\"";
                String imgSrc = responseContent.
                    substring(responseContent.indexOf(imgTokenPart)+imgTokenPart.length(),
                        responseContent.indexOf('"', responseContent.indexOf(imgTokenPart)+imgTokenPart.length()));
                // download the image and store next to the xml
                HttpGet imageGetter = new HttpGet(imgSrc); 
                response = out.execute(imageGetter);
                // here we have the image result in entity
                entity = response.getEntity();
                // The extension is everything from the last dot, minus any query: "plot.png?v=2"
                // gives ".png". The first term's image is stored as
                // images/statsAnalysis/statsAnalysis1.png.
                if (entity != null) {
                  // download the images from response from the post and save them into report dir
                  String imgDotExt = imgSrc.substring(imgSrc.lastIndexOf('.'));
                  // strip any query string from the image extension
                  if(imgDotExt.contains("?")) imgDotExt = imgDotExt.replaceAll("(\\?.*)", "");
                  // get the local filename for the new image
                  imgLocalFn = Paths.get(this.dataFolder + "/images" + "/" + ToolType.statsAnalysis.name() + "/" + ToolType.statsAnalysis.name() + searchTermIndex + imgDotExt).toString();
                    // actual download of the file to the local images folder of wizard
                  File imgFile = new File(imgLocalFn);
                  // copyInputStreamToFile creates missing parent folders before writing the image.
                  FileUtils.copyInputStreamToFile(entity.getContent(), imgFile);
                } 

                // we want them even if the entity from image is null
                resEscapedStr = StringEscapeUtils.escapeXml(responseContent.replaceAll("(?s).*<result>","").replaceAll("(?s)</result>.*","").trim());
                // resEscapedStr and imgLocalPath can be empty
                results.add(new Quartet<String, String, String, String>(st, resEscapedStr, imgLocalFn, csvDataFn));
              } // -- if(entity) ends
              // searchTermIndex numbers the plot images; with one corpus the loop ends here after
              // its single combined request.
              if(corporasNb == 1) break; else searchTermIndex++; // -- early break controler and searchTermIndex increment
            } // -- for(String st: terms) ends
          } catch (Exception ex) {
            // Any exception in the request loop, file writing included, is reported as
            // UnreachableInternetResource.
            conditionStopper = GeneratorStatsAnalysis.ConditionsStopper.UnreachableInternetResource;
            Log.error("The wizard could not connect to Lancaster Stats Tools online.", ex);
          }
        }
      }
    }
    
    WizardXMLSettings settings = new WizardXMLSettings();
    settings.add("conditionstopper", conditionStopper.toString());
    settings.add("corporaNber", String.valueOf(corporasNb));
    // corpusName_0, corpusName_1 and so on list the eligible corpora in input order.
    if(corporasNb > 0) {
      for(int i = 0; i < corporaSubSet.size(); i++) {
        settings.add("corpusName_"+i, corporaSubSet.get(i));
      }
    }
    
    // create the folder
    try {
      createFolder(Paths.get(dataFolder + "/xml/" + ToolType.statsAnalysis.name()).toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // write the xml of stats analysis
    GeneratorStatsAnalysis statsXml = new GeneratorStatsAnalysis(results, settings);
    // Written once to xml/statsAnalysis/statsAnalysis.xml, even when a stopper is set and results
    // is empty.
    String fn = Paths.get(this.dataFolder + "/xml/" + ToolType.statsAnalysis.name() + "/" + ToolType.statsAnalysis.name() +".xml").toString();
    statsXml.generateXML(fn);
    _wizardManagerXML.addToolXML(ToolType.statsAnalysis.name(), fn, settings.Map());
  }
  
  
  public void setKWICParameters(int windowSize, DM unit) {
    // The window applies to both sides in both KWIC variants.
    this._kwicWindowSize = windowSize;
    this._kwicUnit = unit;
  }
  
  
  public void setWordsParameters(GroovyComparisonShim wordsFreqMain, GroovyComparisonShim wordsFreqSecond, GroovyComparisonShim wordsDisp, FL wordsFrequencyList) {
    // All four are read by runToolWords; the frequency list also drives the keywords comparison.
    this._wordsFreqMain = wordsFreqMain;
    this._wordsFreqSecond = wordsFreqSecond;
    this._wordsDisp = wordsDisp;
    this._wordsFrequencyList = wordsFrequencyList;
  }
  
  
  public void setGraphCollParameters(int left, int right, GroovyComparisonShim stats, Double sVal, double oVal, FL units) {
    // sVal is a boxed Double unboxed on assignment, so a null value throws here.
    this._graphCollLeft = left;
    this._graphCollRight = right;
    this._graphCollStats = stats;
    this._graphColSVal = sVal;
    this._graphColOVal = oVal;
    this._graphCollUnits = units;
  }
  
  
  public void setWhelkParameters(int context, DM units) {
    // context is not kept; Whelk searches with a window of 0.
    this._whelkUnits = units;
  }
  
  
  public void setNgramsParameters(GroovyComparisonShim freqMain, GroovyComparisonShim freqSecond, GroovyComparisonShim disp, FL unit, int ngrams) {
    // ngrams sets n for the Ngram search, and unit may fall back to tokens per corpus.
    this._ngramsFreqMain = freqMain;
    this._ngramsFreqSecond = freqSecond;
    this._ngramsDisp = disp;
    this._ngramsUnit = unit;
    this._ngramsNgrams = ngrams;
  }
  
  
  public void setTextParameters(DM display) {
    // Used by Text only when KWIC did not run.
    this._textDisplay = display;
  }

  
  public void setProgressDialog(ProgressDialog progressDialog) {
    // Shared with every tool's search objects; all cancel checks read it, and most of them skip
    // the check when it is null.
    this.progressDialog = progressDialog;
  }
  
  
  /**
   * A ProgressListener that updates the progress bar.
   *
   */
  class WizardWorkerProgressListener implements ProgressListener {

    /**
     * Tool label put in front of every published message.
     */
    private String name;
    /**
     * Scaled limit: setProgressScale stores the total divided by 100.
     */
    private int progressLimit = 100;
    private int currentProgress = 0;
    
    /**
     * Both setProgress methods return at once while this is false, and it starts false.
     */
    private boolean _enableProgress = false;

    public WizardWorkerProgressListener() {
    }

    public void setToolName(String name) {
      this.name = name;
    }

    /**
     * Set an information message
     *
     * @param msg
     */
    public void setMessage(String msg) {
      // Publishes "<tool>: <message>" to the worker's process method.
      WizardWorker.this.publish(name + ": " + msg);
    }
    
    public void setProgress(int progressValue) {
      if (!this._enableProgress) return;
      if (progressLimit == 0) {
        return;
      }
      // Example: a scale of 5000 stores 50, so 2500 becomes 2500 / 50 = 50 percent. A total below
      // 100 stores 0, and the check above skips the division.
      currentProgress = (progressValue == 0) ? 0 : (progressValue / progressLimit);
      WizardWorker.this.setProgress(currentProgress);
    }

    public void setProgress(String msg, int progressValue) {
      if (!this._enableProgress) return;
      WizardWorker.this.publish(name + ": " + msg);
      // Publishes the message and sends the last stored percentage again; progressValue is not
      // used.
      WizardWorker.this.setProgress(currentProgress);
    }

    public void showProgress(boolean progressVisible) {
    }

    public void setProgressScale(int progressLimit) {
      // Integer division, so a limit of 250 stores 2, and anything below 100 stores 0.
      this.progressLimit = progressLimit / 100;
    }

    public void incrementProgress() {
      // Only the stored counter changes; nothing is sent until the next setProgress.
      this.currentProgress++;
    }
  }
}
