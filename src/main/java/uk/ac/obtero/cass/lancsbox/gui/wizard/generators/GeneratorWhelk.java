/*
 * Writes a table of frequency rows for one search term to XML, and can also produce a TSV from
 * that XML. generateXML records the target file name and builds a document with a "whelk" root, a
 * head naming the term and row count, and a body of entries. populateBody copies the table rows
 * into quartets and sorts them by the fourth column, highest first. It then writes at most
 * _truncate entries, switching to the document and parent that getElementsForExtraXML hands back
 * before each entry. generateTSV transforms the XML file that generateXML wrote, so it must be
 * called afterwards.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.javatuples.Quartet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardXMLSettings;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

public class GeneratorWhelk extends GeneratorBase {
    private final SearchTerm term;
    private final DefaultTableModel freqs;
    /**
     * A value of -1 means no limit; the constructor changes it only for a positive setting.
     */
    private int _truncate = -1;
    private String filename_xsl_tsv = "resources/wizard/xsl/tsv/whelk.xsl";
    /**
     * Set by generateXML and read by populateBody and generateTSV; it stays null if generateXML
     * has never run.
     */
    private String filenameXML;

    public GeneratorWhelk(
    String corpusName, 
    SearchTerm term, 
    DefaultTableModel freqs, 
    WizardXMLSettings settings) {
        super(corpusName, settings);
        this.corpusName = corpusName;
        this.term = term;
        this.freqs = freqs;

        if(settings.Map().containsKey("_truncate")) {
            // A non-numeric setting makes parseInt throw NumberFormatException out of the
            // constructor, while zero or a negative number keeps the limit off.
            int truncate = Integer.parseInt(settings.Map().get("_truncate"));
            if(truncate > 0) {
                this._truncate = truncate;
            }
        }
    }
    
    @Override
    public void populateHead(Element header) {
        super.populateHead(header);
        Element n = document.createElement("node");
        n.appendChild(document.createTextNode(term.getTerm()));
        header.appendChild(n);

        Element d = document.createElement("debug");
        // This counts every row in the table, so it can be larger than the number of entries
        // written when truncation applies.
        d.appendChild(document.createTextNode(freqs.getRowCount() + " entries"));
        header.appendChild(d);
    }

    @Override
    public void populateBody(Element body) {
        List<Quartet<String, Integer, Integer, Float>> list = new ArrayList<>();
        for (int i=0; i<freqs.getRowCount(); i++)
        {
            // Columns 0 to 3 must hold exactly a String, an Integer, an Integer and a Float. Any
            // other type fails the cast, and the exception is printed by generateXML's catch
            // before any file is opened.
            Quartet<String, Integer, Integer, Float> quartet = new Quartet<>(
                                                                (String)freqs.getValueAt(i, 0), 
                                                                (Integer)freqs.getValueAt(i, 1), 
                                                                (Integer)freqs.getValueAt(i, 2), 
                                                                (Float)freqs.getValueAt(i, 3));
            list.add(quartet);
        }
        List<Quartet> sortedList = list.stream()
                                    .sorted((x1, x2) -> {
                                        if(x2.getValue3() > x1.getValue3()) return 1;
                                        if(x2.getValue3() < x1.getValue3()) return -1;
                                        return x1.getValue0().compareTo(x2.getValue0()); }) 
                            .collect(Collectors.toList());
		
        Document document = this.document;
        Element elToWriteIn = document.createElement("entries");
        body.appendChild(elToWriteIn);

        for(int i=0; i<sortedList.size(); i++) {
            // The helper may return a different document and parent from those passed in. This
            // entry and all later ones go into whatever it returns, and the last document is the
            // one passed to writeExtraXML.
            Pair<Document, Element> docEltPair = this.getElementsForExtraXML(document, elToWriteIn, i, filenameXML);
            document = docEltPair.getKey();
            elToWriteIn = docEltPair.getValue();

            Element entry = document.createElement("entry");
            elToWriteIn.appendChild(entry);
            // Element names come from the table's column headers in lower case, so renaming a
            // column changes the XML tag and whatever reads it.
            this.addElement(document, entry, freqs.getColumnName(0).toLowerCase(), (String)sortedList.get(i).getValue0());
            this.addElement(document, entry, freqs.getColumnName(1).toLowerCase(), Integer.toString((Integer)sortedList.get(i).getValue1()));
            this.addElement(document, entry, freqs.getColumnName(2).toLowerCase(), Integer.toString((Integer)sortedList.get(i).getValue2()));
            // Runs of whitespace become underscores because XML element names cannot contain
            // spaces, so a header such as "Log Ratio" yields the tag log_ratio.
            this.addElement(document, entry, freqs.getColumnName(3).toLowerCase().replaceAll("\\s+", "_"), Float.toString((Float)sortedList.get(i).getValue3()));

            // The check runs after the entry is added. With _truncate 3, the entries at indices 0
            // to 2 are written, three in all.
            if(this._truncate > 0) {
                if(i + 1 >= this._truncate) {
                    break;
                }
            }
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
        Element root = document.createElement("whelk"); 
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
            // The XML path comes from the last generateXML call, and the XSL path is a fixed
            // relative path.
            this.generateByTransform(this.filenameXML, this.filename_xsl_tsv, filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
