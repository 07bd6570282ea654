/*
 * Crawls the web level by level, starting from a list of URLs, on a background Swing thread. Each
 * fetched page's plain text is saved as a .txt file in the corpus directory, and each step is
 * appended to a log file. doInBackground repeatedly asks getAndPrepareSubLevelQueries for the next
 * batch, which holds the starting URLs first and then the links gathered from the previous batch.
 * Each URL in a batch goes through doURLQuery, which calls parseAndProcessURLContent to save the
 * text and queue the page's links. A starting URL that matches a heuristic pattern is instead
 * handed to rollHeuristics, which keeps rewriting its page number or date and fetching again. The
 * shared lists and counters tie these steps together, and done writes a page-tree summary and
 * shows a closing dialog.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

import com.esotericsoftware.minlog.Log;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.Link;
import org.apache.tika.sax.LinkContentHandler;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.popups.CreateCorpusFromWebPopup;

/**
 * Raw SwingWorker whose doInBackground returns null. The crawl state below is mutated only by
 * methods running from doInBackground, and done reads the counters and the tree afterwards.
 */
public class CorpusFromWebResourceWorker extends SwingWorker {
    
    /**
     * Polled for cancellation, shows the URL being fetched, and is disposed in done.
     */
    private final ProgressDialog progressDialog;
    
    private final Path logFilePath;
    private final Path corpusFilesDirPath;
    private final String corpusName;
    private final List<String> urlsList;
    private final boolean allowExternalToDomain;
    private final int maxQueryLevels;
    private final int maxRequestPages;
    private final CreateCorpusFromWebPopup.HeuristicsDetails heuristicsDetails;
    private final boolean useHeuristics;
    private final int[] heuristicsPageMinMaxVals;
    private final Date[] heuristicsDateMinMaxVals;
    
    /**
     * Counts only fetches that returned status 200 with an entity. The main loop, rollHeuristics
     * and getAndPrepareSubLevelQueries all compare it to maxRequestPages before going on.
     */
    private int currentPagesNumber = 0;
    
    /**
     * Roots of the page tree used by the summary. These are pages fetched successfully while
     * initialQueriesDone is false, including pages rolled by heuristics.
     */
    private List<QueryLevel> firstLevelQueryLevels = new ArrayList();
    /**
     * Links found while processing the current batch. Every entry has its parent's level plus one,
     * so a batch is all one level, and getAndPrepareSubLevelQueries reads the level from the first
     * entry and then clears the list.
     */
    private List<QueryLevel> orderedTempSubLevelQueryLevels = new ArrayList();
    /**
     * False only during the first pass. It decides whether the batch comes from urlsList, whether
     * heuristics are tried, and whether a fetched page becomes a root or a child of its parent.
     */
    private boolean initialQueriesDone = false;
    /**
     * URLs already fetched with status 200, used to drop links to those pages; lookups scan the
     * list.
     */
    private List<String> downloadedURLs = new ArrayList<>();
    /**
     * File names already taken. It is seeded from the corpus directory so that new pages get a
     * numbered suffix rather than reusing an existing name.
     */
    private List<String> fileTitles = new ArrayList();
    
    /* Since heuristics can be run on multiple URLs matching a same pattern,
       it makes sense to keep track of some persistent states (page number,
       date). */
    private int currPage = -1;
    /**
     * Current heuristic date, set by rollHeuristics and read by doURLQuery for logging and by
     * parseAndProcessURLContent for the file name.
     */
    private Date currDate = null;
    /**
     * Reset before each URL of the main loop, so only pages rolled by heuristics get the page or
     * date suffix and log line.
     */
    private boolean isURLfromHeuristics = false;

    /**
     * Pause settings: after every HTTP_QUERIES_PAUSE_NBER requests, doURLQuery sleeps for a random
     * time between the min and max durations, in milliseconds.
     */
    private final int HTTP_QUERIES_PAUSE_NBER;
    private final int HTTP_QUERIES_PAUSE_MIN_DURATION;
    private final int HTTP_QUERIES_PAUSE_MAX_DURATION;
    /**
     * With a step of 10, calls 1 to 10 raise this counter to 10. Call 11 then sees 10, resets it,
     * sleeps and counts itself as 1, so the pause comes before requests 11, 21 and so on.
     */
    private int httpCurrentQueryCounter = 0;
    /**
     * Drawn ahead of each pause and redrawn right after it, so consecutive pauses differ.
     */
    private int httpCurrentPauseDuration = 0;
    private final Random random = new Random();

    /**
     * Byte length of the previous saved page text, with a run counter. Sizes 500, 500, 500, 500
     * give counter values 0, 1, 2 and 3, so with the default threshold of 3 rollHeuristics stops
     * after the fourth same-sized page.
     */
    private int lastURLContentSize = 0;
    private int sameURLContentSizeCounter = 0;
    /**
     * Read from settings. Values below 1 fall back to 3, so the equality check in rollHeuristics
     * can be reached.
     */
    private final int SAME_URL_CONTENTSIZE_THRESHOLD;

    /**
     * Shared by getDateStr for log lines and heuristic file-name suffixes.
     */
    private final SimpleDateFormat heuristicsDateStrFormatter = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Node of the crawl tree. Starting URLs are level 1 with a null parent reference. A node joins
     * its parent's children only after it has itself been fetched successfully.
     */
    private class QueryLevel {
        public final String url;
        public final int level;
        public final List<QueryLevel> children = new ArrayList();
        /**
         * The same AtomicReference that wrapped the parent when it was processed. doURLQuery
         * follows it to attach this node under the parent.
         */
        public final AtomicReference<QueryLevel> parentReference;            
        QueryLevel(String url, int level, AtomicReference<QueryLevel> parentReference) {
            this.url = url;
            this.level = level;
            this.parentReference = parentReference;
        }
        /**
         * Used as the key extractor for the per-batch URL de-duplication.
         */
        public String getURL() {
            return url;
        }
    }

    /**
     * Copies the crawl options and keeps only the heuristic range in use. It also reads the pause
     * and repeated-size settings, replacing out-of-range values with defaults.
     */
    public CorpusFromWebResourceWorker(String corpusName, List<String> urlsList, boolean allowExternalToDomain,
            int maxQueryLevels, int maxRequestPages, CreateCorpusFromWebPopup.HeuristicsDetails heuristicsDetails, 
            ProgressDialog progressDialog, Path logFilePath, Path corpusFilesDirPath) {
        
        this.logFilePath = logFilePath;
        this.progressDialog = progressDialog;
        this.corpusFilesDirPath = corpusFilesDirPath;
        this.corpusName = corpusName;
        this.urlsList = urlsList;
        this.allowExternalToDomain = allowExternalToDomain;
        this.maxQueryLevels = maxQueryLevels;
        this.maxRequestPages = maxRequestPages;
        this.heuristicsDetails = heuristicsDetails;
        // Heuristics count as enabled only with non-null details and at least one of the date or
        // page modes on.
        this.useHeuristics = heuristicsDetails != null && (heuristicsDetails.isDateOn() || heuristicsDetails.isPageOn());
        if (!this.useHeuristics) {
            heuristicsDateMinMaxVals = null;
            heuristicsPageMinMaxVals = null;
        } else if (heuristicsDetails.isPageOn()) {
            heuristicsPageMinMaxVals = heuristicsDetails.getMinMaxPageVals();
            heuristicsDateMinMaxVals = null;
        } else {
            heuristicsDateMinMaxVals = heuristicsDetails.getMinMaxDateVals();
            heuristicsPageMinMaxVals = null;
        }
        
        int minPause = GUISettingsManager.getInt("webcorpus.download.minpausems", 500);
        int maxPause = GUISettingsManager.getInt("webcorpus.download.maxpausems", 2000);
        int pauseStep = GUISettingsManager.getInt("webcorpus.download.querynumberforpause", 10);
        if (minPause < 0) {
            minPause = 500;
        }
        if (maxPause < 0) {
            maxPause = 2000;
        }
        // A max below the min becomes min plus 1000; for example min 3000 and max 2000 give a max
        // of 4000.
        if (maxPause < minPause) {
            maxPause = minPause + 1000;
        }
        if (pauseStep < 0) {
            pauseStep = 10;
        }
        HTTP_QUERIES_PAUSE_MIN_DURATION = minPause;
        HTTP_QUERIES_PAUSE_MAX_DURATION = maxPause;
        HTTP_QUERIES_PAUSE_NBER = pauseStep;

        /* Set the first random pause duration */
        httpCurrentPauseDuration = random.nextInt(maxPause + 1 - minPause) + minPause;

        int tempSAME_URL_CONTENTSIZE_THRESHOLD = GUISettingsManager.getInt("webcorpus.download.heuristics.repeatedsize.stopthreshold", 3);
        if (tempSAME_URL_CONTENTSIZE_THRESHOLD < 1) {
            tempSAME_URL_CONTENTSIZE_THRESHOLD = 3;
        }
        SAME_URL_CONTENTSIZE_THRESHOLD = tempSAME_URL_CONTENTSIZE_THRESHOLD;
    }
    
    /**
     * Returns the dialog's cancel flag and logs a line each time it is true. It is polled from
     * several places, so one cancellation can produce several log lines.
     */
    private boolean checkProcessCancelled() {
        if (progressDialog.isCanceled()) {
            FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tRequest process cancelled by user\n");
            return true;
        }
        return false;
    }
    
    /**
     * Logs the settings, prepares the corpus directory, then processes one batch (one level) per
     * pass until there is nothing left or the user cancels. Exceptions thrown here surface in done
     * through get().
     */
    @Override
    protected Void doInBackground() throws Exception {
        
        /* Feed info to log file */
        
        StringBuilder startInfoSb = new StringBuilder(LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\t"
                                                      + "Starting request process for creating corpus \"" + corpusName + "\"\n");
        startInfoSb.append("\tmaxRequestPages=" + maxRequestPages + "\n");
        startInfoSb.append("\tmaxQueryLevels=" + maxQueryLevels + "\n");
        startInfoSb.append("\tallowExternalToDomain=" + allowExternalToDomain + "\n");
        if (!useHeuristics) {
            startInfoSb.append("\tuseHeuristics=false\n");
        } else if (heuristicsDetails.isPageOn()) {
            startInfoSb.append("\tuseHeuristics=true with type=page\n");
            startInfoSb.append("\theuristics MinMaxVal=" + heuristicsPageMinMaxVals[0] + "/" + heuristicsPageMinMaxVals[1] + "\n");
        } else {
            startInfoSb.append("\tuseHeuristics=true with type=date\n");
            // Date ranges are logged in yyyy-MM-dd form through getDateStr.
            startInfoSb.append("\theuristics MinMaxVal=" + getDateStr(heuristicsDateMinMaxVals[0]) + "/" + getDateStr(heuristicsDateMinMaxVals[1]) + "\n");
        }
        startInfoSb.append("\tHTTP_QUERIES_PAUSE_MIN_DURATION=" + HTTP_QUERIES_PAUSE_MIN_DURATION + "(ms)\n");
        startInfoSb.append("\tHTTP_QUERIES_PAUSE_MAX_DURATION=" + HTTP_QUERIES_PAUSE_MAX_DURATION + "(ms)\n");
        startInfoSb.append("\tHTTP_QUERIES_PAUSE_NBER=" + HTTP_QUERIES_PAUSE_NBER + "\n");
        
        FileIO.appendLogEntry(logFilePath, startInfoSb.toString());
        
        if (checkProcessCancelled()) {
            return null;
        }

        /* Create the corpus text files directory if it doesn't exist */
        
        if (!Files.isDirectory(corpusFilesDirPath)) {
            // Creates only the last path element; if its parent is missing, the exception ends the
            // run.
            Files.createDirectory(corpusFilesDirPath);
        } else {

            /* Populate fileTitles list with already existing titles (if any) */

            try {
                // If listing fails, the error is only logged, and new names are then checked only
                // against files written during this run.
                Stream<Path> stream = Files.list(corpusFilesDirPath);
                try {
                    stream.filter(file -> !Files.isDirectory(file))
                          .map(file -> file.getFileName())
                          .map(file -> file.toString())
                          .forEach(s -> fileTitles.add(s));
                    } finally {
                        if (stream != null) stream.close();
                    }
            } catch (Exception ex) {
                FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tCould not retrieve a list of the corpus folder existing files\n");
            }
        }

        List<AtomicReference<QueryLevel>> queryLevelsRefsToParse;
        boolean performRequest;

        do {
        // Returns null when the page limit is reached, no links were queued, or the next level
        // exceeds maxQueryLevels; that null ends the loop.
        queryLevelsRefsToParse = getAndPrepareSubLevelQueries();
        
            if (queryLevelsRefsToParse != null) {
                for (AtomicReference<QueryLevel> queryLevelRef : queryLevelsRefsToParse) {
                    
                    /* First level URLs will have a null reference for the parent QueryLevel
                       (QueryLevel keeps track of the levels and parent hierarchy) */
                    QueryLevel queryLevel = queryLevelRef.get();

                    String url = queryLevel.url;

                    // The limit is checked per URL, so the rest of a batch is only logged once it
                    // is reached.
                    if (currentPagesNumber < maxRequestPages) {

                        FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tStarting query process for url of level " + queryLevel.level + " \"" + url + "\"\n");
                        String heuristicsPattern = "";
                        isURLfromHeuristics = false;
                        // Heuristics are tried only on starting URLs during the first pass; links
                        // found later are always fetched normally.
                        if (useHeuristics && !initialQueriesDone) {
                            heuristicsPattern = CreateCorpusFromWebPopup.HeuristicsPatternsProvider.findMatchURLPattern(url, heuristicsDetails);
                            if (heuristicsPattern.length() > 0) {
                                FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\t" + "url matching heuristics with pattern: " + heuristicsPattern + "\n");
                                isURLfromHeuristics = true;
                                // A non-empty pattern means the URL is rolled through its page or
                                // date range instead of being fetched once.
                                rollHeuristics(queryLevelRef, heuristicsPattern);
                            } else {
                                FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\t" + "No heuristic pattern found matching the url - retrieving url as normal\n");
                                doURLQuery(queryLevelRef);
                            }
                        } else {
                            doURLQuery(queryLevelRef);
                        }

                    } else {
                        FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tNumber of pages for this process reached, " + url + " hasn't been retrieved.\n");
                    }
                }
        }

            // Set after the first pass whatever its outcome, so later batches come only from
            // collected links.
            performRequest = (queryLevelsRefsToParse != null);
            initialQueriesDone = true;
        } while (performRequest && !checkProcessCancelled());

        return null;
    }
    
    @Override
    protected void done() {
        // Runs on the event thread after doInBackground returns or throws. The summary is logged
        // in both cases, before get() reports the outcome.
        progressDialog.dispose();

        FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\t" + "Finished request process\n");

        /* Log/summary */

        StringBuilder summaryLogSB = new StringBuilder("\n\n-------- Summary --------\n");
        summaryLogSB.append("Number of files created for the corpus " + corpusName + " in this request: " + this.currentPagesNumber + "\n");
        if (this.firstLevelQueryLevels.size() > 0) {
            // Prints the tree depth-first starting from the roots collected in the first pass.
            summaryLogSB.append("\n" + "Pages hierarchy:\n" + this.getPagesHierarchySummary(firstLevelQueryLevels));
        }
        
        summaryLogSB.append("------------------------\n");
        
        FileIO.appendLogEntry(logFilePath, summaryLogSB.toString());
        
        try {
            get();
           
            String logfileStr = FilenameUtils.normalize(this.logFilePath.toAbsolutePath().toString());
            
            JEditorPane ep = new JEditorPane("text/html", "<html>Finished!<br/><br/>The corpus \"" + corpusName + "\""
                    + " has been downloaded into &#35;ObteroBox.<br/>"
                    + "<ul>"
                    + "<li><a href=\"file://" + logfileStr + "\">Read log</a></li>"
                    + "<li><a href=\"file://" + this.corpusFilesDirPath.toAbsolutePath() + "\">Preview corpus files</a></li>"
                    + "</ul>"
                    + "</html>");
            // Reacts only to clicks (ACTIVATED), not hover events, and opens the target with the
            // desktop's default handler.
            ep.addHyperlinkListener(e -> {
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (IOException | URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            ep.setEditable(false);
            ep.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            // Borrows a JLabel's background so the read-only pane looks like a plain message.
            ep.setBackground(new JLabel().getBackground());
            ep.setFont(ObteroBox.FONT);
            GUIUtils.showInformation(ep);
            
        } catch (ExecutionException e) {
            // Prints the cause, which is the exception thrown in doInBackground; no success dialog
            // is shown.
            e.getCause().printStackTrace();
        } catch (InterruptedException e) {
            Log.info("### interrupted!");
        } catch (CancellationException e) {
            // log: cancellation successful!
            Log.info("### cancelled!");
            setProgress(0);
            publish("Cancelled!");
        }
    }
    
    /**
     * Fetches one URL and, on status 200 with an entity, saves and parses it, records it, places
     * it in the tree and counts it. Returns true only in that case, which rollHeuristics uses to
     * decide whether to keep rolling. Other outcomes, including exceptions, are logged and return
     * false.
     */
    private boolean doURLQuery(AtomicReference<QueryLevel> queryLevelRef) {
        
        if (checkProcessCancelled()) {
            return false;
        }
        
        QueryLevel queryLevel = queryLevelRef.get();
        
        try {
            
            /* Wait between http requests */
            if (httpCurrentQueryCounter == HTTP_QUERIES_PAUSE_NBER) {
                httpCurrentQueryCounter = 0;
                Thread.sleep(httpCurrentPauseDuration);
                httpCurrentPauseDuration = random.nextInt(HTTP_QUERIES_PAUSE_MAX_DURATION + 1 - HTTP_QUERIES_PAUSE_MIN_DURATION) + HTTP_QUERIES_PAUSE_MIN_DURATION;
            }
            httpCurrentQueryCounter++;

            String url = queryLevel.url;

            // A new default client is created for each request.
            HttpClient httpClient = HttpClients.createDefault();
            HttpGet get = new HttpGet(url);
            // URLs longer than 80 characters are cut to 77 plus "..." (80 in all); shorter ones
            // get " ..." appended.
            String urlShort = (url.length() > 80) ? url.substring(0, 77) + "..." : url + " ...";
            progressDialog.setPrefixAndMessage(" ", "Retrieving URL  " + urlShort);
            
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            
            if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                // Recorded before parsing, so links on the page pointing back to it are dropped as
                // already downloaded.
                downloadedURLs.add(queryLevel.url);
                
                // The body is decoded as UTF-8 whatever charset the server declares. Parsing and
                // saving errors are caught and logged inside the call, so the page still counts.
                parseAndProcessURLContent(IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8.name()), queryLevelRef);
                
                // Close HTTP content stream
                entity.getContent().close();

                /* Log */

                FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tExtracted url: " + url + "\n");
                if (isURLfromHeuristics) {
                    if (heuristicsDetails.isPageOn()) {
                        FileIO.appendLogEntry(logFilePath, "\theuristics: page  = " + this.currPage + "\n");
                    } else {
                        FileIO.appendLogEntry(logFilePath, "\theuristics: date  = " + getDateStr(this.currDate) + "\n");
                    }
                }

                // Pages fetched in the first pass, including heuristic rolls, become roots. Later
                // pages are attached through the parent reference their link was queued with.
                if (!initialQueriesDone) {
                    
                    firstLevelQueryLevels.add(queryLevel);
                } else {
                    queryLevel.parentReference.get().children.add(queryLevel);
                }

                currentPagesNumber += 1;
                
                return true;
            } else {
                FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\t" +
                        (entity == null ? "Could not retrieve the HTTP response (HttpEntity object is null)" : 
                                          ("Error: http response code " + response.getStatusLine().getStatusCode())) +
                        " for \"" + url + "\"\n");
            }
        } catch (Exception e) {
            
            // Picks the first available text among the exception message, the cause's message and
            // toString, then appends the class name.
            String error = (e.getMessage() != null) ? e.getMessage() : 
                          ((e.getCause() != null && e.getCause().getMessage() != null) ?  e.getCause().getMessage() : e.toString());
            error = (error == null) ? e.getClass().getName() : error + " (" + e.getClass().getName() + ")";
            FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tAn error occurred while trying to extract data from the url: " + error + "\n");
        }
        
        return false;
    }
    
    /**
     * Makes two passes over the same downloaded string. The first uses HtmlParser to queue
     * in-scope links for the next level. The second uses AutoDetectParser to extract the body text
     * and write it to a uniquely named corpus file.
     */
    private void parseAndProcessURLContent(String urlContent, AtomicReference<QueryLevel> queryLevelRef) {
        QueryLevel queryLevel = queryLevelRef.get();

        /* Parse links for sub levels queries */

        final int indexAfterProtocol = queryLevel.url.indexOf("://") + 3;
        final int indexEndingDomainSlash = queryLevel.url.indexOf("/", indexAfterProtocol);
        String domainPart = (indexEndingDomainSlash > -1) ? queryLevel.url.substring(0, indexEndingDomainSlash) : queryLevel.url;

        InputStream urlContentStream = null;
        LinkContentHandler linkHandler = new LinkContentHandler();
        Metadata metaData = new Metadata();
        try {
            urlContentStream = new ByteArrayInputStream(urlContent.getBytes("UTF-8"));
            // Base for resolving relative hrefs such as "../x" against the page URL.
            URI baseURI = new URI(queryLevel.url);
            new HtmlParser().parse(urlContentStream, linkHandler, metaData, new ParseContext());
            for (Link link : linkHandler.getLinks()) {
                // Only anchor links are followed; links that are only a fragment ("#...") point
                // within the same page and are skipped.
                if (!link.isAnchor()) {
                    continue;
                }

                String linkURI = link.getUri();
                if (linkURI.startsWith("#")) {
                    continue;
                }

                URI reconstructedLinkURL = baseURI.resolve(linkURI);

                if (!downloadedURLs.contains(reconstructedLinkURL.toString()) &&
                        (reconstructedLinkURL.toString().matches("https?:\\/\\/.*")) &&
                        (allowExternalToDomain || (!allowExternalToDomain && reconstructedLinkURL.toString().startsWith(domainPart)))) {
                    // The child gets the parent's level plus one and shares the parent's reference
                    // object, which is how doURLQuery later finds the parent.
                    orderedTempSubLevelQueryLevels.add(new QueryLevel(reconstructedLinkURL.toString(), (queryLevel.level + 1), queryLevelRef));
                }
            }
        } catch (Exception e) {
            String error = (e.getMessage() != null) ? e.getMessage() : e.getCause().getMessage();
            error = (error == null) ? e.getClass().getName() : error + " (" + e.getClass().getName() + ")";
            FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tAn error occurred while trying to parsing the url's sub level links: " + error + "\n");
        } finally {
            if (urlContentStream != null) {
                try {
                    urlContentStream.close();
                } catch (IOException ex) {
                    FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tAn error occurred while trying to close the URL stream (levels part)\n");
                }
            }
        }

        /* Parse url's title and content to create a corpus file from it */

        AutoDetectParser parser = new AutoDetectParser();
        // A limit of -1 lets the handler collect the whole body text without a size cap.
        BodyContentHandler handler = new BodyContentHandler(-1);
        Metadata metadata = new Metadata();
        try {
            urlContentStream = new ByteArrayInputStream(urlContent.getBytes("UTF-8"));
            parser.parse(urlContentStream, handler, metadata);

            /* Use the title metadata for the url's title if we have one else use "unknownTitle" */

            String corpusTextFileName;

            // The title is read from the metadata filled by the HtmlParser link pass. Host "host"
            // with title "My Page" gives "host__My Page", which the replacement below turns into
            // "host__My_Page".
            String metaTitle = metaData.get("dc:title");
            String pageTitle = (metaTitle != null && metaTitle.length() > 0) 
                    ? metaTitle
                    : "unknownTitle";
            corpusTextFileName = domainPart.substring(indexAfterProtocol) + "__" + pageTitle;
            // replace special characters:
            corpusTextFileName = corpusTextFileName.replaceAll("(\\s+|[\\\\/:*?\"<>|.])", "_");

            /* if it comes from heuristics, append the page or date */

            if (isURLfromHeuristics) {
                // Heuristic pages get the current roll value, for example "_page_3", so pages
                // sharing a title stay distinct.
                if (heuristicsDetails.isPageOn()) {
                    corpusTextFileName += "_page_" + this.currPage;
                } else {
                    corpusTextFileName += "_date_" + getDateStr(this.currDate);
                }
            }

            // If "name.txt" is taken, the loop tries "name_1.txt", then "name_2.txt", and so on.
            // The chosen name is reserved in fileTitles before the write.
            int fileiIndex = 1;
            String tempFileName = corpusTextFileName + ".txt";

            while (fileTitles.contains(tempFileName)) {
                tempFileName = corpusTextFileName + "_" + fileiIndex + ".txt";
                fileiIndex++;
            }

            corpusTextFileName = tempFileName;
            fileTitles.add(corpusTextFileName);

            FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tSaving webpage textual content in corpus file: " + corpusTextFileName + "\n");

            byte[] urlContentBytes = handler.toString().getBytes("UTF-8");
            // Feeds the repeated-size stop rule in rollHeuristics. Every saved page updates it,
            // but rollHeuristics resets it when a roll starts.
            this.sameURLContentSizeCounter = (lastURLContentSize == urlContentBytes.length)
                                                 ? sameURLContentSizeCounter + 1
                                                      : 0;
            this.lastURLContentSize = urlContentBytes.length;

            // Overwrites any file of that name already on disk.
            Files.write(this.corpusFilesDirPath.resolve(corpusTextFileName),
                        urlContentBytes,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);

        } catch (Exception e) {
            String error = (e.getMessage() != null) ? e.getMessage() : e.getCause().getMessage();
            error = (error == null) ? e.getClass().getName() : error + " (" + e.getClass().getName() + ")";
            FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tAn error occurred while trying to parsing the url's title or textual content: " + error + "\n");
        } finally {
            if (urlContentStream != null) {
                try {
                    urlContentStream.close();
                } catch (IOException ex) {
                    FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tAn error occurred while trying to close the URL stream (content part)\n");
                }
            }
        }
    }
    
    /**
     * Fetches the matched starting URL, then keeps building the next URL from the current page
     * number or date until the fetch fails, the page limit or the range end is reached, the
     * repeated-size rule fires, or the user cancels. The first fetch is labelled with the range
     * minimum.
     */
    private void rollHeuristics(AtomicReference<QueryLevel> queryLevelRef, String pattern) {

        // Clears the size tracking so pages fetched before this roll do not count towards the stop
        // rule.
        this.lastURLContentSize = 0;
        this.sameURLContentSizeCounter = 0;

        AtomicReference<QueryLevel> queryLevelRefForRolling = queryLevelRef;
        QueryLevel queryLevel = queryLevelRef.get();
        String url = queryLevel.url;
        boolean continueRoll = true;

        boolean isPageOn = heuristicsDetails.isPageOn();
        this.currPage = isPageOn ? heuristicsPageMinMaxVals[0] : -1;
        this.currDate = !isPageOn ? heuristicsDateMinMaxVals[0] : null;

        do {
            // check cancelled queries:
            if (checkProcessCancelled()) {
                return;
            }

            if (currentPagesNumber >= maxRequestPages) {
                FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\t" + "Number of pages for this process reached, " + url + " hasn't been retrieved, heuristics stopped.\n");

                return;
            }

            continueRoll = doURLQuery(queryLevelRefForRolling);

            if (continueRoll) {
                if (this.sameURLContentSizeCounter == SAME_URL_CONTENTSIZE_THRESHOLD) {
                    continueRoll = false;
                    FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tDetected a potential infinite loop in heuristics (" + SAME_URL_CONTENTSIZE_THRESHOLD + " same content file size). Stopping heuristics.\n");
                } else if (isPageOn && this.currPage == heuristicsPageMinMaxVals[1] || !isPageOn && currDate.equals(heuristicsDateMinMaxVals[1])) {
                    continueRoll = false;
                    FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tReached the maximum value of heuristics\n");
                } else {
                    if (isPageOn) {
                        // The URL is rewritten from the value it was fetched with, and currPage is
                        // then advanced so that it labels the next fetch.
                        url 
                                = CreateCorpusFromWebPopup.HeuristicsPatternsProvider.incrementURLPagePattern(url, pattern, this.currPage);
                        this.currPage++;
                    } else {
                        Pair<String, Date> resPair = CreateCorpusFromWebPopup.HeuristicsPatternsProvider.incrementURLDatePattern(url, pattern, this.currDate);
                        url = resPair.getKey();
                        this.currDate = resPair.getValue();
                    }

                    // Each rolled URL is a new level-1 root with its own reference, so links found
                    // on it name that page as their parent.
                    queryLevel = new QueryLevel(url, 1, null);
                    queryLevelRefForRolling = new AtomicReference();
                    queryLevelRefForRolling.set(queryLevel);

                }
            } else {
                // Reached when doURLQuery returns false: a non-200 response, a missing entity, an
                // exception, or cancellation.
                FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "Stop heuristics.\n");
            }
        } while (continueRoll);
    }
    
    /**
     * Builds the next batch. Returns null to end the crawl, or an unmodifiable, shuffled list of
     * references to fetch.
     */
    private List<AtomicReference<QueryLevel>> getAndPrepareSubLevelQueries() {

        List<AtomicReference<QueryLevel>> res = null;

        if (currentPagesNumber >= maxRequestPages) {
            return res;
        }
        
        // On the first call, every starting URL is wrapped as a level-1 node, with no duplicate or
        // level check.
        if (!initialQueriesDone) {
            res = new ArrayList();
            for (String url : urlsList) {
                res.add(new AtomicReference(new QueryLevel(url, 1, null)));
            }
            return res;
        } else if (orderedTempSubLevelQueryLevels.isEmpty()) {
            return res;
        }
        
        // All queued entries share one level, so the first one decides. With maxQueryLevels 2, the
        // starting pages and one level of their links are fetched.
        int nextLevel = orderedTempSubLevelQueryLevels.get(0).level;
        
        if (nextLevel <= maxQueryLevels) {
            // Drops URLs already fetched, then keeps only the first queued occurrence of each URL,
            // so a page found on several parents is attached under the first one. Each survivor
            // gets a new reference that its own links will point to.
            res = (orderedTempSubLevelQueryLevels.stream().filter(q -> !downloadedURLs.contains(q.url)).filter(distinctSubLevelURL(QueryLevel::getURL)))
                                                          .map(AtomicReference::new)
                                                          .collect(Collectors.<AtomicReference<QueryLevel>> toList());
            
            /**
             * Shuffle the urls so that pages aren't requested in their order
             * of occurrence in the parents' link lists.
             */
            Collections.shuffle(res);
            res = Collections.<AtomicReference<QueryLevel>> unmodifiableList(res);
            
        } else {
            // log: max level reached:
            FileIO.appendLogEntry(logFilePath, LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss")) + "\tMaximum level reached\n");
            res = null;
        }

        // Cleared on both branches, so the next batch holds only links found while processing this
        // one.
        orderedTempSubLevelQueryLevels.clear();
        
        return res;
    }
    
    /**
     * The returned predicate holds state, so each call gives a fresh seen-set.
     */
    private static <T> Predicate<T> distinctSubLevelURL (Function<? super T, ?> urlExtractor) {
        // add returns true only the first time a URL appears, so the filter passes first
        // occurrences in stream order.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return q -> seen.add(urlExtractor.apply(q));
    }

    /**
     * Walks the tree depth-first, indenting each entry by level minus one tabs; level 3 gets two
     * tabs. The char array starts as NUL characters, which are replaced by tabs.
     */
    private String getPagesHierarchySummary(List<QueryLevel> listOfLevls) {
        StringBuilder summarySB = new StringBuilder();
        for (QueryLevel queryLevel : listOfLevls) {
            if (queryLevel.level > 1) {
                summarySB.append(new String(new char[queryLevel.level - 1]).replace("\0", "\t"));
            }
            summarySB.append("(level " + queryLevel.level + ") " + queryLevel.url + "\n");
            summarySB.append(getPagesHierarchySummary(queryLevel.children));
        }

        return summarySB.toString();
    }

    /**
     * Formats as yyyy-MM-dd, for log lines and file-name suffixes.
     */
    private String getDateStr(Date date) {
        return heuristicsDateStrFormatter.format(date);
    }
}
