package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardXMLSettings;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.StatList;

/**
 * Generator for graphColl data (XML), and optional TSV output
 */
public class GeneratorGraphColl extends GeneratorBase {

    /** Search term */
    private final SearchTerm term;
    /** Collocate/stat pairs */
    private final StatList stats;
    /** Node frequency list */
    private FrequencyList fl;
    /** Context settings */
    private final int left;
    private final int right;
    /**
     * -1 means no limit; only a positive "_truncate" setting replaces it.
     */
    private int _truncate = -1;
    /** Corpus frequency of collocate */
    private Map<String, Integer> collFreq = null;
    /** Lefts and rights lists */
    private FrequencyList<String> lefts;
    private FrequencyList<String> rights;
    /** Position map */
    private Map<String, String> positionMap;
    /** Filenames for conversion from XML to TSV */
    private String filename_xsl_tsv = "resources/wizard/xsl/tsv/graphColl.xsl";
    private String filenameXML;

    /**
     * Constructor
     * @param corpusName Obvious
     * @param term Obvious
     * @param stats Obvious
     * @param left Obvious
     * @param right Obvious
     * @param settings Project description (settings)
     */
    public GeneratorGraphColl(String corpusName, SearchTerm term, StatList stats, int left, int right, WizardXMLSettings settings) {
        super(corpusName, settings);
        this.corpusName = corpusName;
        this.term = term;
        this.stats = stats;
        this.left = left;
        this.right = right;
        // settings must be non-null here, and "_truncate" must parse as an int or the constructor
        // throws.
        if (settings.Map().containsKey("_truncate")) {
            int truncate = Integer.parseInt(settings.Map().get("_truncate"));
            if (truncate > 0) { _truncate = truncate; }
        }
    }

    @Override
    public void generateXML(String filename) {
        try {
            // Stored before generation because the split-file helpers and generateTSV derive their
            // file names from it.
            this.filenameXML = filename;
            _generateXML(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and exports GraphColl XML file
     * @param filename Output filename
     * @throws ParserConfigurationException doc errors
     * @throws TransformerException trans errors
     * @throws FileNotFoundException output filename errors
     */
    public void _generateXML(String filename) throws ParserConfigurationException, TransformerException, FileNotFoundException {

        // Built first so addPositionDetails can read it while the body is filled. Needs setLefts
        // and setRights called beforehand, or positions come out empty.
        createPositionMap();

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

        document = documentBuilder.newDocument();

        Element root = document.createElement("graphColl");
        document.appendChild(root);

        Element head = document.createElement("head");
        root.appendChild(head);
        Element body = document.createElement("body");
        root.appendChild(body);

        // super.populateHead uses this.document, so the document must exist before this call.
        populateHead(head);
        populateBody(body);

        // XML to file, essentially
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new FileOutputStream(filename));
        transformer.transform(source, result);
    }

    /**
     * Provide link to corpus frequency list for response-body
     * @param collFreq Frequency of collocate in corpus
     */
    public void setCorpusFrequency(Map<String, Integer> collFreq) {
        this.collFreq = collFreq;
    }
    /**
     * Link to left collocate list
     */
    public void setLefts(FrequencyList<String> lefts) { this.lefts = lefts; }
    /**
     * Link to right collocate list
     */
    public void setRights(FrequencyList<String> rights) { this.rights = rights; }

    /**
     * Populates head elements of outputted XML
     * @param header Header DOM element
     */
    @Override
    public void populateHead(Element header) {

        super.populateHead(header);

        // node
        Element n = document.createElement("node");
        n.appendChild(document.createTextNode(term.getTerm()));
        header.appendChild(n);

        // left
        Element ll = document.createElement("left");
        ll.appendChild(document.createTextNode(Integer.toString(left)));
        header.appendChild(ll);

        // right
        Element rr = document.createElement("right");
        rr.appendChild(document.createTextNode(Integer.toString(right)));
        header.appendChild(rr);

        // debug
        Element d = document.createElement("debug");
        d.appendChild(document.createTextNode(this.stats.getSize() + " entries"));
        header.appendChild(d);

    }

    /**
     * Creates collocate entries
     * @param body <body> element
     */
    @Override
    public void populateBody(Element body) {

        Document document = this.document;
        Element elToWriteIn = body;

        Map<String, Double> map = new HashMap<>();

        Iterator iterator = stats.keys();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            map.put((String) key, stats.get(key));
        }
        // Orders collocates by stat, highest first. LinkedHashMap keeps that order; keys are
        // already unique, so the merge function never runs. Order among equal stats follows
        // HashMap iteration.
        Map<String, Double> sorted = map.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(),
                        (e1, e2) -> e2, LinkedHashMap::new));

        // ID is 1-based, while the split helper gets the 0-based position. With threshold 5000,
        // IDs 1–5000 land in the main file and 5001 onward in __1.
        int index = 1;

        for (String key: sorted.keySet()) {

            Pair<Document, Element> docEltPair = getElementsForExtraXML(document, elToWriteIn, index - 1, filenameXML);
            document = docEltPair.getKey();
            elToWriteIn =  docEltPair.getValue();

            Element w = document.createElement("word");
            elToWriteIn.appendChild(w);

            addElement(document, w, "ID", Integer.toString(index));
            index++;
            // The collocate is lowercased but the term is not, so "true" only when the term's text
            // equals the lowercased key.
            addElement(document, w, "status", key.toLowerCase().equals(this.term.getTerm()) ? "true" : "false");
            addPositionDetails(w, key, document);
            addElement(document, w, "collocate", key);
            addElement(document, w, "stat", Double.toString(sorted.get(key)));
            // fl must be set through setNodeFL before generation. The count is written as a
            // double.
            addElement(document, w, "freq_coll", Double.toString(fl.get(key)));
            if (collFreq != null && collFreq.containsKey(key)) {
                addElement(document, w, "freq_corpus", Integer.toString(collFreq.get(key)));
            } else {
                addElement(document, w, "freq_corpus", "unknown");
            }
            // Checked after index++, so with _truncate 100 the loop stops right after writing ID
            // 100.
            if (_truncate > 0 && index > this._truncate) { break; }
        }

        // Writes the last extra document. Does nothing if the results never reached the threshold.
        writeExtraXML(filenameXML, document);

    }

    /**
     * Adds the details on position (L, M or R) to the XML document
     * @param w Node to append to
     * @param key Collocate key
     * @param document Document
     */
    private void addPositionDetails(Element w, String key, Document document) { addPositionDetails12(w, key, document); }
    private void addPositionDetails12(Element w, String key, Document document) {

        if (positionMap != null && positionMap.containsKey(key)) {
            addElement(document, w, "position", positionMap.get(key));
        } else {
            addElement(document, w, "position", "");
        }

    }

    /**
     * Creates the position map between collocates and whether they
     * appeared in the L or R collocate lists more often than the other
     */
    private void createPositionMap() {

        // Without both lists no map is kept, and every word gets an empty position.
        if (this.lefts == null || this.rights == null) { this.positionMap = null; return; }

        this.positionMap = new HashMap<>();
        Iterator iterator = stats.keys();
        HashMap<String, Integer> lfreqlist = this.lefts.getFrequencies();
        HashMap<String, Integer> rfreqlist = this.rights.getFrequencies();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Missing counts are 0. L 3 / R 3 gives "M", L 0 / R 2 gives "R".
            float ll = 0;
            float rr = 0;
            if (lfreqlist.containsKey(key)) { ll = lfreqlist.get(key); }
            if (rfreqlist.containsKey(key)) { rr = rfreqlist.get(key); }
            // if L not M put L
            if (ll > rr) { positionMap.put(key, "L"); }
            else if (rr > ll) { positionMap.put(key, "R"); } // same for R, else M
            else { positionMap.put(key, "M"); }
        }
    }

    public void setNodeFL(FrequencyList fl) { this.fl = fl; }

    /**
     * Output results as TSV
     * @param filename Output filename
     */
    public void generateTSV(String filename) {
        try {
            // Relies on filenameXML set by generateXML, so the XML must be generated first.
            generateByTransform(filenameXML, filename_xsl_tsv, filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
