/*
 * Writes an ngram frequency list as XML, ranking types by main-corpus frequency and recording
 * second-corpus frequency and dispersion for each. generateXML stores the target path and runs
 * _generateXML, which builds an ngrams root with head and body, fills them through the populate
 * methods and writes the result indented. populateBody gets its target document and element from
 * the base class for each entry and passes the last document to writeExtraXML. generateTSV
 * transforms the written XML file through an XSL sheet, so it needs generateXML to have run first
 * on the same instance.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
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
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;

public class GeneratorNgrams extends GeneratorBase{
    /**
     * Maximum number of entries to write; -1 means no limit.
     */
    private int _truncate = -1;

    private Keywords.KeywordStats results;
    private String filename_xsl_tsv = "resources/wizard/xsl/tsv/ngrams.xsl";
    private String filenameXML;

    public GeneratorNgrams(String corpusName, Keywords.KeywordStats results, WizardXMLSettings settings) {
        super(corpusName, settings);
        this.corpusName = corpusName;
        this.results = results;
        // Only a positive _truncate setting takes effect: zero or a negative value keeps the limit
        // off, and a non-numeric value throws NumberFormatException out of the constructor.
        if(settings.Map().containsKey("_truncate")){
            int truncate = Integer.parseInt(settings.Map().get("_truncate"));
            if(truncate > 0) this._truncate= truncate;
        }
    }

    @Override
    public void populateHead(Element header){
        super.populateHead(header);
        Element d = document.createElement("debug");
        // Counts keys before truncation, so the debug note gives the full number of ngrams rather
        // than the number of entries written.
        d.appendChild(document.createTextNode(results.getKeywords().getFrequencies().keySet().size() + " entries"));
        header.appendChild(d);
    }


    @Override
    public void populateBody(Element body){
        // Keys come from the keyword frequency map but values come from getFreq; the TreeMap
        // orders types alphabetically before the frequency sort.
        SortedMap<String, Double> sm_freq  = new TreeMap<>();
        Iterator it;
        for(Object key: results.getKeywords().getFrequencies().keySet()) {
            String type = key.toString();
            double frequency = results.getFreq().get(key);
            sm_freq.put(type, frequency);
        }
        // The sort is by descending frequency and is stable, so ties keep their alphabetical
        // order: {b=2, a=2, c=5} gives c, a, b. The merge function never runs because the keys are
        // already unique, and the LinkedHashMap keeps the ranked order.
        Map<String, Double> sorted = sm_freq.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder())).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(),(e1, e2) -> e2,LinkedHashMap::new));

        int index = 0;
        Document document = this.document;
        Element elToWriteIn = document.createElement("entries");
        body.appendChild(elToWriteIn);
        it = sorted.entrySet().iterator();
        Element entry;
        Map.Entry pair;
        Pair<Document, Element> docEltPair;
        while(it.hasNext()){
            pair = (Map.Entry)it.next();
            // Before each entry, the base class returns the document and element to write into.
            // Later entries may therefore land in a different document, and that document is what
            // writeExtraXML receives after the loop.
            docEltPair = this.getElementsForExtraXML(document, elToWriteIn, index, this.filenameXML);
            document = docEltPair.getKey();
            elToWriteIn = docEltPair.getValue();

            entry = document.createElement("entry");
            elToWriteIn.appendChild(entry);
            addElement(document, entry, "ID", String.valueOf(index + 1));
            addElement(document, entry, "type", (String) pair.getKey());
            addElement(document, entry, "frequencyMain", Double.toString((Double)pair.getValue()));
            // Second-corpus frequency and dispersion are looked up by the ngram type string, the
            // same key used for the main frequency.
            addElement(document, entry, "frequencySecond", Double.toString(Double.valueOf(results.getFreqSecond().get((String)pair.getKey()))));
            addElement(document, entry, "dispersion", Double.toString(Double.valueOf(results.getDisp().get((String)pair.getKey()))));

            // The check runs after the entry is written and before the increment, so with
            // _truncate of 3 entries with IDs 1 to 3 are written.
            if (_truncate > 0 && index + 1 >= _truncate) break;
            index ++;
        }
        this.writeExtraXML(this.filenameXML, document);
    }

    @Override
    public void generateXML(String filename) {
        try{
            // populateBody and generateTSV both read filenameXML, so it is set before building.
            this.filenameXML = filename;
            _generateXML(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The output file is opened only after head and body are fully built, so a failure while
     * populating them leaves no file.
     */
    public void _generateXML(String filename) throws ParserConfigurationException, TransformerException, FileNotFoundException {
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
        document = documentBuilder.newDocument();
        Element root = document.createElement("ngrams");
        document.appendChild(root);
        Element head = document.createElement("head");
        root.appendChild(head);
        Element body = document.createElement("body");
        root.appendChild(body);
        populateHead(head);
        populateBody(body);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new FileOutputStream(filename));
        transformer.transform(source, result);
    }

    public void generateTSV(String filename){
        try{
            // Reads the XML file last written by generateXML; before any generateXML call, this
            // path is null.
            generateByTransform(this.filenameXML, this.filename_xsl_tsv, filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
