/*
 * Writes shared collocates from a table of rows as XML under a root named sharedgraphcoll, with
 * head and body sections. generateXML records the file path, builds the head through the base
 * class, turns each row into an entry in populateBody and writes the indented result. generateTSV
 * then runs an XSL transform over that file, so it must be called after generateXML.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Vector;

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

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardXMLSettings;

public class GeneratorSharedGraphColl extends GeneratorBase {
    /**
     * Each row is read by position: 0 is the ID, 1 the term, 2 the frequency, 3 the number of
     * origin nodes and 4 the origin nodes, each written through toString.
     */
    private final Vector<Vector<Object>> results;
    private String filename_xml;
    private String filename_tsv_xsl = "resources/wizard/xsl/tsv/sharegraphcoll.xsl";

    public GeneratorSharedGraphColl(String corpusName, Vector<Vector<Object>> results, WizardXMLSettings settings){
        super(corpusName, settings);
        this.results = results;
    }


    @Override
    public void populateBody(Element body){
        Pair<Document, Element> docEltPair;
        Document document = this.document;
        // Entries go straight into body, with no wrapping element as in the ngrams output.
        Element elToWriteIn = body;
        for(int i = 0; i < results.size(); i++){
            // The base class may return a different document and element as the index grows;
            // whichever document is current when the loop ends is passed to writeExtraXML.
            docEltPair = this.getElementsForExtraXML(document, elToWriteIn, i, this.filename_xml);
            document = docEltPair.getKey();
            elToWriteIn = docEltPair.getValue();
            Element entry = document.createElement("entry");
            elToWriteIn.appendChild(entry);
            // A row with fewer than five values, or with a null among them, throws here;
            // generateXML catches the exception and no file is written.
            addElement(document, entry, "ID", results.get(i).get(0).toString());
            addElement(document, entry, "term", results.get(i).get(1).toString());
            addElement(document, entry, "freq", results.get(i).get(2).toString());
            addElement(document, entry, "nbOriginNodes", results.get(i).get(3).toString());
            addElement(document, entry, "originNodes", results.get(i).get(4).toString());
        }
        this.writeExtraXML(this.filename_xml, document);
    }

    @Override
    public void generateXML(String fileName) {
        // Set before populateBody runs, because populateBody passes it to the base class.
        this.filename_xml = fileName;
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            // Lowercasing the enum constant name gives sharedgraphcoll as the root element name.
            Element root = document.createElement(WizardProperties.ToolType.sharedGraphColl.name().toLowerCase());
            document.appendChild(root);
            Element head = document.createElement("head");
            root.appendChild(head);
            populateHead(head);

            Element body = document.createElement("body");
            root.appendChild(body);
            populateBody(body);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(new FileOutputStream(fileName));
            transformer.transform(source, result);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void generateTSV(String filename){
        try{
            this.generateByTransform(this.filename_xml, this.filename_tsv_xsl, filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
