/*
 * Builds an XML report of statistical analysis results and writes it to a file. generateXML
 * creates a fresh DOM document and a root element named after the statsAnalysis tool type, then
 * fills it through populateHead and populateBody. The document is then serialised with two-space
 * indentation. Each result quartet becomes one entry in the body, in the order it appears in the
 * vector.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.FileOutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.javatuples.Quartet;
import org.w3c.dom.Element;

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardXMLSettings;

public class GeneratorStatsAnalysis extends GeneratorBase 
{
    /**
     * Each quartet holds one entry's term, summary, image and csv texts, in that order, and
     * populateBody writes them under those four element names.
     */
    private final Vector<Quartet<String, String, String, String>> results;
    public enum ConditionsStopper 
    {
        NoSearchTerm, NotEnoughTextCorpora, NotEnoughSearchTermsOrCorpora, 
        WhelkToolError, UnreachableInternetResource, ParamsError, None
    }

    public GeneratorStatsAnalysis(Vector<Quartet<String, String, String, String>> results, WizardXMLSettings settings) 
    {
        super("", settings);
        this.results = results;
    }

    @Override
    public void populateBody(Element body) 
    {
       
       // There is no sorting or truncation here, and an empty vector leaves the body element with
       // no children.
       for(int i=0; i<results.size(); i++)
       {
           Element entry = document.createElement("entry");
           body.appendChild(entry);
           addElement(document, entry, "term", results.get(i).getValue0());
           addElement(document, entry, "summary", results.get(i).getValue1());
           addElement(document, entry, "image", results.get(i).getValue2());
           addElement(document, entry, "csv", results.get(i).getValue3());
       }
    }
    
    @Override
    public void generateXML(String fileName) 
    {
        try 
        {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            // A new document is built on each call, and populateHead and populateBody create their
            // nodes through this field, so it must be assigned before either runs.
            this.document = documentBuilder.newDocument();

            // create root element
            Element root = document.createElement(WizardProperties.ToolType.statsAnalysis.name()); 
            document.appendChild(root);

            // populate header
            Element head = document.createElement("head");
            root.appendChild(head);
            populateHead(head);

            // populate body
            Element body = document.createElement("body");
            root.appendChild(body);
            populateBody(body);
            
            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            
            DOMSource source = new DOMSource(document);
            // The output file is opened only after the whole tree is built, so an exception while
            // building means no file is created or overwritten. Every exception is caught and
            // printed, so the caller gets no signal that writing failed.
            StreamResult result = new StreamResult(new FileOutputStream(fileName));
            transformer.transform(source, result);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}
