/*
 * Writes three word lists side by side as XML under a "keywords" root, and can transform that XML
 * into TSV. generateXML stores the file name, builds the document and calls populateHead and
 * populateBody. The body has one entry per row up to the length of the longest list. Each entry
 * pairs the index-th positive keyword, negative keyword and lockword, and a list with no item at
 * that index contributes an empty string. No truncation is applied.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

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

public class GeneratorWordsX extends GeneratorBase {
    private final ArrayList<String> positive;
    private final ArrayList<String> negative;
	private final ArrayList<String> lockwords;
	private String filenameXML;
    private String filename_xsl_tsv = "resources/wizard/xsl/tsv/keywords.xsl";

    public GeneratorWordsX(ArrayList<String> positive, ArrayList<String> negative, ArrayList<String> lockwords, WizardXMLSettings settings) {
        // The corpus name passed to the base is fixed, and no settings are read here.
        super("unknown", settings);
        this.positive = positive;
        this.negative = negative;
		this.lockwords = lockwords;
    }

    @Override
    public void populateHead(Element header) {
        super.populateHead(header);
    }

    @Override
    public void populateBody(Element body) {
        Document document = this.document;
        Element elToWriteIn = document.createElement("entries");
        body.appendChild(elToWriteIn);
		
		// The row count is the longest list's length. With 3 positive, 1 negative and 0 lockwords,
		// three entries are written, and the negative column holds text only for ID 1.
		int maxNbVal = Math.max(Math.max(this.positive.size(), this.negative.size()), this.lockwords.size());
		
		for(int index=0;index<maxNbVal;index++) {
			
            Pair<Document, Element> docEltPair = this.getElementsForExtraXML(document, elToWriteIn, index, filenameXML);
            document = docEltPair.getKey();
            elToWriteIn = docEltPair.getValue();

            Element entry = document.createElement("entry");
            this.addElement(document, entry, "ID", String.valueOf(index + 1));
            // Each shorter list is padded with empty elements, so every entry has all three child
            // elements.
            this.addElement(document, entry, "positive_keywords", index < this.positive.size() ? this.positive.get(index) : "");
            this.addElement(document, entry, "negative_keywords", index < this.negative.size() ? this.negative.get(index) : "");
			this.addElement(document, entry, "lockwords", index < this.lockwords.size() ? this.lockwords.get(index) : "");
            
			// The entry is filled before it is attached, and it goes under the parent most
			// recently returned by getElementsForExtraXML.
			elToWriteIn.appendChild(entry);
        }

        this.writeExtraXML(filenameXML, document);
    }
    
    @Override
    public void generateXML(String filename) {
        try{
            // The name must be stored before building, because populateBody passes it to the
            // extra-XML helpers.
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
        Element root = document.createElement("keywords"); 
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
            // This transforms the file written by the last generateXML call using a fixed
            // stylesheet path, so generateXML must run first.
            this.generateByTransform(this.filenameXML, this.filename_xsl_tsv, filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
