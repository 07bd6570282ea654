package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javafx.util.Pair;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardXMLSettings;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

/**
 * Controls all the output of a KWIC analysis (to XML, TSV, etc.)
 */
public class GeneratorKWIC extends GeneratorBase {

    /** Search term */
    private SearchTerm term;
    /** Results from search (to expand over multiple files) */
    private Vector<Vector<String>> results;

    /**
     * Single-file mode. When set, the body comes from these lines and results stays null.
     */
    private List<String> resultsx2; // singular results set

    /** Output file location */
    private String filename_xml;

    /** Filenames for conversion from XML to TSV */
    private String filename_tsv_xsl = "resources/wizard/xsl/tsv/kwic.xsl";

    private String filenameText_tsv_xsl = "resources/wizard/xsl/tsv/text.xsl";

    /**
     * Constructor
     * @param corpusName Obvious
     * @param term Obvious
     * @param results Obvious
     * @param left Left context size (not used here)
     * @param right ditto
     * @param settings Any other project description
     */
    public GeneratorKWIC(String corpusName, SearchTerm term, Vector<Vector<String>> results, int left, int right, WizardXMLSettings settings) {
        super(corpusName, settings);
        this.corpusName = corpusName;
        this.term = term;
        this.results = results;
        // add occurrence number to results

        AtomicReference<String> prevFileName = new AtomicReference<>("");
        int[] occIndex = {1};
        results.forEach(v -> {
            occIndex[0] = (v.get(1).equals(prevFileName.get()) ? occIndex[0] + 1 : 1);
            v.add(String.valueOf(occIndex[0]));
            prevFileName.set(v.get(1));
        });
        // randomise order of lines
        Collections.shuffle(results);

        // truncate
        if (settings.Map().containsKey("_truncate")) {
            int truncate = Integer.parseInt(settings.Map().get("_truncate"));
            if (truncate > 0 && this.results.size() > truncate) {
                // Applied after the shuffle, so the kept lines are a random sample, not the first
                // ones.
                this.results.setSize(truncate);
            }
        }
    }

    /**
     * Constructor for single-file view (include surrounding text view, thus the text)
     * @param corpusName Obvious
     * @param term Obvious
     * @param results Obvious
     * @param settings Any other project description
     */
    public GeneratorKWIC(String corpusName, SearchTerm term, List<String> results, WizardXMLSettings settings) {
        super(corpusName, settings);
        this.term = term;
        this.resultsx2 = results;
    }

    /**
     * Get filename of first result
     * @return String filename
     */
    public String getFirstFileNameInRes() {
        // Index 1 of each line holds the filename.
        return (results.size() > 0 ? results.get(0).get(1) : "");
    }
    /**
     * Get occurrence number from first result
     * @return int occurrence number
     */
    public int getNthForFirstFileInRes() {
        if (results.size() == 0) { return -1; }
        int vectSize = results.get(0).size();
        // The last element is the occurrence number added in the constructor. It is removed from
        // every line here, so a second call would parse a different column.
        int result = Integer.parseInt(results.get(0).get(vectSize-1));
        results.forEach(v -> v.removeElementAt(v.size()-1));
        return result;
    }
    /**
     * Creates and saves XML file from available KWIC results
     * @param filename Location and name to save file
     */
    public void generateXML(String filename) {
        try {
            this.filename_xml = filename;
            _generateXML(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates and saves XML file from available KWIC results
     * @param filename Location and name to save file
     * @throws Exception doc config, transformer or filename errors
     */
    public void _generateXML(String filename) throws Exception {

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

        document = documentBuilder.newDocument();

        Element root = document.createElement("kwic");
        document.appendChild(root);

        Element head = document.createElement("head");
        root.appendChild(head);
        populateHead(head);

        Element body = document.createElement("body");
        root.appendChild(body);
        // Null means the multi-file constructor was used.
        if (resultsx2 == null) {
            populateBody(body);
        } else {
            populateBodyx2(body);
        }

        // XML to file, essentially
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new FileOutputStream(filename));
        transformer.transform(source, result);
    }

    private void populateBodyx2(Element body) {
        for (int i = 0; i < resultsx2.size(); i++) {
            Element l = document.createElement("line");
            body.appendChild(l);

            String text = resultsx2.get(i);

            // reducing spaces
            text = text.replaceAll("\\s+", " ").trim();

            l.appendChild(document.createTextNode(text));
        }
    }

    @Override
    public void populateHead(Element header) {

        super.populateHead(header);

        // Null in single-file mode, so the debug line is left out.
        if (results != null) {
            // debug
            Element debug = document.createElement("debug");
            debug.appendChild(document.createTextNode(this.results.size() + " lines"));
            header.appendChild(debug);
        }

    }

    @Override
    public void populateBody(Element body) {

        int resultsSize = this.results.size();

        Document document = this.document;
        Element elToWriteIn = body;

        for (int i = 0; i < resultsSize; i++) {

            // Moves to a new extra document each time the threshold is reached; see
            // getElementsForExtraXML.
            Pair<Document, Element> docEltPair = getElementsForExtraXML(document, elToWriteIn, i, filename_xml);
            document = docEltPair.getKey();
            elToWriteIn =  docEltPair.getValue();

            Element l = document.createElement("line");
            elToWriteIn.appendChild(l);

            Element el = document.createElement("order");
            // Line layout: 0 order, 1 filename, 2 left context, 3 node, 4 right context.
            el.appendChild(document.createTextNode(results.get(i).get(0)));
            l.appendChild(el);

            Element el2 = document.createElement("filename");
            el2.appendChild(document.createTextNode(results.get(i).get(1)));
            l.appendChild(el2);

            Element lf = document.createElement("left");
            // these are already strings
            String lls = String.join(" ", results.get(i).get(2)).trim();
            lf.appendChild(document.createTextNode(lls));
            l.appendChild(lf);

            Element n = document.createElement("node");
            n.appendChild(document.createTextNode(results.get(i).get(3)));
            l.appendChild(n);

            Element rf = document.createElement("right");
            String rrs = String.join(" ", results.get(i).get(4)).trim();
            rf.appendChild(document.createTextNode(rrs));
            l.appendChild(rf);
        }

        // Writes the last extra document. Does nothing if the results never reached the threshold.
        writeExtraXML(filename_xml, document);

    }

    /**
     * Output results as TSV
     * @param filename Output filename
     */
    public void generateTSV(String filename) {
        try {
            // The XSL must match the body layout, so single-file mode uses the text stylesheet.
            if (resultsx2 == null) {
                generateByTransform(filename_xml, filename_tsv_xsl, filename);
            } else {
                generateByTransform(filename_xml, filenameText_tsv_xsl, filename);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
