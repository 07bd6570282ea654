package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.util.Pair;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardXMLSettings;

/**
 * This is the base class for generators for XML files (all base classes will utilise XML), so include conversion
 * based on XSL files.
 */
public abstract class GeneratorBase implements GeneratorInterface {

    /**
     * XML information (document and corpus name) being captured
     */
    protected Document document;

    protected String corpusName;

    /**
     * Project description text
     */
    protected WizardXMLSettings settings;

    /**
     * Number of the extra file now being filled. 0 means rows still go into the main document,
     * which the subclass writes itself; 1 and up match the "__N" file suffixes.
     */
    private int currentSuffix = 0;

    /**
     * Constructor
     * @param corpusName
     * @param settings Any extra project description settings
     */
    public GeneratorBase(String corpusName, WizardXMLSettings settings) {
        this.corpusName = corpusName;
        this.settings = settings;
    }

    /**
     * Fills out the head element of the XML file with information about the search,
     * and other stuff that needs to be logged
     * @param header XML element to populate
     */
    @Override
    public void populateHead(Element header) {
        // Corpus name
        Element cName = document.createElement("corpusName");
        cName.appendChild(document.createTextNode(this.corpusName));
        header.appendChild(cName);
        // Timestamp
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Element created = document.createElement("created");
        created.appendChild(document.createTextNode(timeStamp));
        header.appendChild(created);
        // User and machine
        String user = System.getProperty("user.name");
        // Falls back to "UNKNOWN" if the local host name cannot be resolved, so the machine
        // element always has text.
        String machine = "";
        try {
            machine = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            machine = "UNKNOWN";
            e.printStackTrace();
        }
        Element u = document.createElement("machine");
        u.appendChild(document.createTextNode(machine));
        header.appendChild(u);
        Element m = document.createElement("user");
        m.appendChild(document.createTextNode(user));
        header.appendChild(m);
        // Other settings
        populateSettings(header);
    }

    /**
     * Little bit of code aimed at reducing amount of code for adding an
     * element to the doc
     * @param doc Document
     * @param parent Parent object
     * @param name Element name
     * @param contents Element contents
     */
    public void addElement(Document doc, Element parent, String name, String contents) {
        Element i = doc.createElement(name);
        i.appendChild(doc.createTextNode(contents));
        parent.appendChild(i);
    }

    @Override
    public String transform(String xml, String xsl) {
        // Returns null on any failure; the stack trace is printed and nothing is thrown.
        try {
            return _transform(xml, xsl);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts XML to another form (HTML, TSV, CSV) using an XSL document
     * @param xml Input XML file
     * @param xsl Input XSL file
     * @return String for writing
     * @throws Exception Wide catch
     */
    public String _transform(String xml, String xsl) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();

        Source xslt = new StreamSource(new File(xsl));
        Transformer transformer = factory.newTransformer(xslt);

        Source text = new StreamSource(new File(xml));

        StringWriter writer = new StringWriter();
        transformer.transform(text, new StreamResult(writer));
        String html = writer.toString();

        return html;
    }

    /**
     * Uses populateSettings map (if one exists) to add to XML doc
     * @param header XML element
     */
    public void populateSettings(Element header) {
        Element sets = document.createElement("settings");
        header.appendChild(sets);
        // The settings element is still added when settings is null, so the head always has one,
        // possibly empty.
        if (settings == null) { return; }
        for (String key: this.settings.keys()) {
            // Keys starting with '_' are internal options such as "_truncate" and are kept out of
            // the output.
            if (key.charAt(0) == '_') { continue; }
            Element sKey = document.createElement(key);
            sKey.appendChild(document.createTextNode(settings.get(key)));
            sets.appendChild(sKey);
        }
    }

    /**
     * Generates extra XML files for full results
     * @param doc XML document
     * @param eltToWriteIn Pointer to element to write this results text into
     * @param currentResIndex Current position in iteration for this result
     * @param xmlFile Filename of XML main output file
     * @return Generally the same doc XML, but if output has reached limit, return a new one
     */
    public javafx.util.Pair<Document, Element> getElementsForExtraXML(Document doc, Element eltToWriteIn, int currentResIndex, String xmlFile) {
        // Rows per file. Defaults to 5000 when the property is absent.
        int threshold = WizardProperties.getProperty("wizard.results.extraxml.threshold", 5000);
        // Index 0 marks a new run, so suffix numbering starts again from the main file.
        if (currentResIndex == 0) { currentSuffix = 0; }
        // With threshold 5000, this fires at indices 5000, 10000 and so on. At 5000 the suffix is
        // still 0, so nothing is written; the main document stays with the caller and a new doc
        // becomes file __1. At 10000, __1 is written and __2 begins. Rows 0–4999 go to the main
        // file and 5000–9999 to __1.
        if (currentResIndex >= threshold && currentResIndex % threshold == 0) {
            // write extraxml file if more than 1 set up to be written
            // text.xml,  text__X.xml  (where text.tsv) (X is int set above)
            writeExtraXML(xmlFile, doc);

            // create new doc, etc.
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = null;
            try {
                documentBuilder = documentFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            doc = documentBuilder.newDocument();
            eltToWriteIn = doc.createElement("extra");
            doc.appendChild(eltToWriteIn);
            // Bumped after the new doc is made, so the next writeExtraXML names the file after
            // this doc.
            currentSuffix++;
        }
        return new javafx.util.Pair<>(doc, eltToWriteIn);
    }

    /**
     * Writes XML out to file (in truncated format, if appropriate)
     * @param xmlFile Filename of original (intended) XML file
     * @param doc Document to write
     */
    public void writeExtraXML(String xmlFile, Document doc) {
        // Suffix 0 means doc is the main document, which the subclass writes under the plain name,
        // so it is skipped here.
        if (this.currentSuffix > 0) {
            // write extra xml file
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = null;
                transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty("indent", "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                DOMSource source = new DOMSource(doc);
                // For example, "out/res.xml" with suffix 2 is written as "out/res__2.xml", the
                // name generateByTransform looks for.
                StreamResult result = new StreamResult(new FileOutputStream(xmlFile.replace(".xml", "__" + this.currentSuffix + ".xml")));
                transformer.transform(source, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Generate a TSV/CSV for an entire results set (once XML created)
     * @param filenameXML Input XML filename
     * @param filenameXSL Input XSL filename
     * @param filenameOutput Output TSV/CSV filename
     * @throws FileNotFoundException Could be thrown if filenames are wrong
     */
    public void generateByTransform(String filenameXML, String filenameXSL, String filenameOutput) throws FileNotFoundException {
        // Main file output comes first, then extras __1, __2, … in order. Each extra's output is
        // trimmed before it is appended.
        StringBuilder html = new StringBuilder(transform(filenameXML, filenameXSL));
        int extraCounter = 1;
        boolean hasExtra = false;
        do {
            // The search stops at the first missing number, so extras must be numbered without
            // gaps from 1, as writeExtraXML does.
            File resXmlFile = new File(filenameXML.replace(".xml", "__" + extraCounter + ".xml"));
            hasExtra = resXmlFile.exists();
            if (hasExtra) {
                // add to html
                html.append(transform(resXmlFile.getPath(), filenameXSL).trim()).append('\n');
                extraCounter++;
            }
        } while (hasExtra);

        try (PrintWriter out = new PrintWriter(filenameOutput)) {
            out.println(html);
        }
    }

}
