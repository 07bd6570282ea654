/*
 * Writes keyword statistics for one corpus to XML with a "words" root, and can transform that XML
 * into TSV. generateXML stores the file name, builds the head with a count of types, and builds
 * the body. The body lists types ordered by main frequency, highest first, with ties in
 * alphabetical order. Each entry carries a 1-based ID, both frequencies and the dispersion, and
 * the list stops after _truncate entries when that limit is positive. generateTSV reads the XML
 * path stored by generateXML, so it must be called after it.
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

public class GeneratorWords extends GeneratorBase {
    private int _truncate = -1;
    private Keywords.KeywordStats results;
    private String filename_xsl_tsv = "resources/wizard/xsl/tsv/words.xsl";
    private String filenameXML;    

    public GeneratorWords(String corpusName, Keywords.KeywordStats results, WizardXMLSettings settings) {
        super(corpusName, settings);
        this.corpusName = corpusName;
        this.results = results;
        if(settings.Map().containsKey("_truncate")) {
            // A non-numeric setting throws NumberFormatException from the constructor, and values
            // of zero or less leave the limit at -1, meaning no limit.
            int truncate = Integer.parseInt(settings.Map().get("_truncate"));
            if(truncate > 0) {
                this._truncate = truncate;
            }
        }
    }

    @Override
    public void populateHead(Element header) {
        super.populateHead(header);

        Element d = document.createElement("debug");
        // This counts every type before truncation.
        d.appendChild(document.createTextNode(results.getKeywords().getFrequencies().keySet().size() + " entries"));
        header.appendChild(d);
    }

    @Override
    public void populateBody(Element body) {
		Map<String, Double> sorted;
		// The TreeMap orders types alphabetically, and the stream sort that follows is stable.
		// Types with equal frequency therefore keep alphabetical order, so {cat 2, ant 2, bee 5}
		// becomes bee, ant, cat.
		SortedMap<String, Double> sm_freq = new TreeMap<>();
		
		for (Object key : results.getKeywords().getFrequencies().keySet()) {
            String type = key.toString();
            // Every key from getFrequencies needs an entry in getFreq, otherwise unboxing the null
            // result throws NullPointerException.
            double frequency = results.getFreq().get(key);
            
            sm_freq.put(type, frequency);
		}
		
		sorted = sm_freq.entrySet().stream()
						.sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()))
						.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(), 
					(e1, e2) -> e2, LinkedHashMap::new));

        int index = 0;

        Document document = this.document;
        Element elToWriteIn = document.createElement("entries");
        body.appendChild(elToWriteIn);

		Iterator it = sorted.entrySet().iterator();  
		while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next(); 

            // The helper may replace the current document and parent. Later entries go into the
            // returned pair, and the final document is the one given to writeExtraXML.
            Pair<Document, Element> docEltPair = this.getElementsForExtraXML(document, elToWriteIn, index, filenameXML);
            document = docEltPair.getKey();
            elToWriteIn = docEltPair.getValue();

            Element entry = document.createElement("entry");
            elToWriteIn.appendChild(entry);

            // IDs are 1-based and follow the sorted order.
            this.addElement(document, entry, "ID", String.valueOf(index + 1));
            this.addElement(document, entry, "type", (String)pair.getKey());
            this.addElement(document, entry, "frequencyMain", Double.toString((double)pair.getValue()));
            // The second frequency and the dispersion are looked up by the same type string in
            // separate maps.
            this.addElement(document, entry, "frequencySecond", Double.toString(Double.valueOf(results.getFreqSecond().get((String)pair.getKey()))));
            this.addElement(document, entry, "dispersion", Double.toString(Double.valueOf(results.getDisp().get((String)pair.getKey()))));

            // The check runs after the entry is added and before index is incremented. With
            // _truncate 3, IDs 1 to 3 are written.
            if(this._truncate > 0) {
                if(index + 1 >= this._truncate) {
                    break;
                }
            }
            index++;
        }

        this.writeExtraXML(filenameXML, document);
    }

	@Override
    public void generateXML(String filename) {
        try{
            this.filenameXML = filename;
            this._generateXML(filename);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void _generateXML(String filename) throws ParserConfigurationException, TransformerException, FileNotFoundException {
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
        this.document = documentBuilder.newDocument();

        // create root element
        Element root = document.createElement("words"); 
        document.appendChild(root);

        // populate header
        Element head = document.createElement("head");
        root.appendChild(head);

        // populate body
        Element body = document.createElement("body");
        root.appendChild(body);

        // populate header and body
        this.populateHead(head);
        this.populateBody(body);

        // write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new FileOutputStream(filename));
        transformer.transform(source, result);
    }

    public void generateTSV(String filename) {
        try {
            this.generateByTransform(this.filenameXML, this.filename_xsl_tsv, filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
