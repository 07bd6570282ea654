/*
 * Collects the per-tool result files, corpus metadata and image records of an analysis run, then
 * writes them as one indented XML report whose root element is report. Callers construct it with
 * the title, terms, corpora, tools and per-tool TSV folders. Before generateXML they must call
 * setProgressListener and setUserCorpora, and register files through addToolXML and images through
 * addImageXML. _generateXML builds a fresh DOM document and appends the sections in a fixed order;
 * the create methods all share the document and root fields, and the output file is opened only
 * after every section is built. Tool descriptions and target tag names come from two static lookup
 * tables keyed by tool type names.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.javatuples.Quintet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;

public class GeneratorManager {
    private final List<String> corpora;
    /**
     * Maps each corpus name to its metadata. String values become text elements, and any other
     * value is read as a nested map of search-term details. It must be set through setUserCorpora
     * before generation.
     */
    private Map<String, Map<String, Object>> user_corpora;
    /**
     * Maps each tool name to the XML file paths registered for it. The linked map keeps tools in
     * first-registration order, which becomes the order of the results and appendices sections.
     */
    private Map<String, List<String>> map_tool_files_xml = new LinkedHashMap<>();
    private Map<String, List<String>> map_tool_files_html = new LinkedHashMap<>();
    /**
     * Maps each file path to the settings passed with it. Registering the same path a second time
     * replaces its settings, while the path is listed twice in the tool's list.
     */
    private Map<String, Map<String, String>> map_file_settings_xml = new HashMap<>();
    private Map<String, Map<String, String>> map_file_settings_html = new HashMap<String, Map<String, String>>();
    /**
     * Shared by every create method; _generateXML replaces both on each run, so sections from an
     * earlier run are not carried over.
     */
    private Document document;
    private Element root;
    private String title;
    private List<String> terms;
    /**
     * Each tuple holds tool, corpus, terms, file name and a single or multiple marker, in that
     * order, as createImages reads them back.
     */
    private List<Quintet> images = new ArrayList<Quintet>();
    /**
     * Maps each tool type name to the description written in the tools section; the keywords entry
     * has an empty description.
     */
    private final static Map<String, String> map_tools;
    /**
     * Gives the element name written as target_tag for each tool's file. The entry values match
     * the entry elements that GeneratorNgrams and GeneratorSharedGraphColl write. The KWICX key is
     * a plain string, not an enum constant name.
     */
    private final static Map<String, String> map_target_tag;
    static {
        final Map<String, String> aMap1 = new HashMap<>();
        aMap1.put(WizardProperties.ToolType.kwic.name(), "The KWIC tool generates a list of all instances of a search term in a corpus in the form of a concordance.");
        aMap1.put(WizardProperties.ToolType.whelk.name(), "The Whelk tool provides information about how the search term is distributed across corpus files.");
        aMap1.put(WizardProperties.ToolType.words.name(), "The Words tool allows in-depth analysis of frequencies of types, lemmas and POS categories as well as comparison of corpora using the keywords technique.");
        aMap1.put(WizardProperties.ToolType.keywords.name(), "");
        aMap1.put(WizardProperties.ToolType.text.name(), "The Text tool enables an in-depth insight into the context in which a word or phrase is used.");
        aMap1.put(WizardProperties.ToolType.graphColl.name(), "The GraphColl tool identifies collocations and displays them in a table and as a collocation graph or network.");
        aMap1.put(WizardProperties.ToolType.ngrams.name(), "The Ngrams tool allows in-depth analysis of frequencies of ngram types, lemmas and POS categories as well as comparison of corpora using the key ngram technique.");
        map_tools = Collections.unmodifiableMap(aMap1);
        final Map<String, String> aMap2 = new HashMap<>();
        aMap2.put(WizardProperties.ToolType.kwic.name(), "line");
        aMap2.put("KWICX", "line");
        aMap2.put(WizardProperties.ToolType.whelk.name(), "entry");
        aMap2.put(WizardProperties.ToolType.words.name(), "entry");
        aMap2.put(WizardProperties.ToolType.keywords.name(), "entry");
        aMap2.put(WizardProperties.ToolType.text.name(), "line");
        aMap2.put(WizardProperties.ToolType.graphColl.name(), "word");
        aMap2.put(WizardProperties.ToolType.sharedGraphColl.name(), "entry");
        aMap2.put(WizardProperties.ToolType.ngrams.name(), "entry");
        aMap2.put(WizardProperties.ToolType.statsAnalysis.name(), "entry");
        map_target_tag = Collections.unmodifiableMap(aMap2);
    }
    private Element corporaRoot;
    private String filenamCSS = "resources/wizard/css/common.css";
    private ProgressListener progressListener;
    /**
     * Tool names listed as used in the report, independent of which tools have files registered.
     */
    private final List<String> tools;
    private final Map<WizardProperties.ToolType, String> toolTSVFolders;
    /**
     * Stores the lists by reference; createCorpora later sorts the corpora field in place, so the
     * list the caller passed is reordered too.
     */
    public GeneratorManager(String title, List<String> terms, List<String> corpora, List<String> tools, Map<WizardProperties.ToolType, String> toolTSVFolders) {
        this.title = title;
        this.terms = terms;
        this.corpora = corpora;
        this.tools = tools;
        this.toolTSVFolders = toolTSVFolders;
    }

    /**
     * Groups file paths by tool. The first call for a tool creates its list and later calls
     * append, so the same path can appear more than once for a tool.
     */
    public void addToolXML(String tool, String filepath, Map<String, String> settings){
        if(!map_tool_files_xml.containsKey(tool)){
            map_tool_files_xml.put(tool, new ArrayList<>());
        }
        map_tool_files_xml.get(tool).add(filepath);
        map_file_settings_xml.put(filepath, settings);
        assert settings != null;
    }
    /**
     * Prints the stack trace of any exception from _generateXML and returns normally. Because the
     * output file is opened only after all sections are built, a failure in any section leaves no
     * file behind.
     */
    public void generateXML(String filename){
        try {
            _generateXML(filename);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Requires setProgressListener and setUserCorpora to have been called first; otherwise a
     * NullPointerException ends the run before any file is opened. The progress scale is 10, and
     * progress moves straight to 10 after the transform, with no steps in between.
     */
    public void _generateXML(String filename) throws ParserConfigurationException, TransformerException, FileNotFoundException {
        DocumentBuilderFactory dbFactory =
                DocumentBuilderFactory.newInstance();
        DocumentBuilder dbuilder =
                dbFactory.newDocumentBuilder();
        document = dbuilder.newDocument();
        root = document.createElement("report");
        document.appendChild(root);
        progressListener.setProgressScale(10);
        progressListener.setMessage("Begin Manager XML Generation...");

        // The call order fixes the order of sections under report: title, search terms, tools,
        // corpora, introduction, method, results, references, appendices, images.
        createTitle();
        createSearchTerms();
        createTools();
        createCorpora();
        createIntroduction();
        createMethod();
        createResults();
        createReferences();
        createAppendices();
        createImages();

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent-amount output property is understood by Apache-derived transformers such as
        // the JDK's and sets each nesting level to two spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(document);
        // The file stream is created only here, once the DOM tree is complete.
        StreamResult result = new StreamResult(new FileOutputStream(filename));
        transformer.transform(source, result);
        progressListener.setProgress(10);
    }

    /**
     * Emits one appendix per registered file, with the same tool and file order and the same three
     * children as createResults.
     */
    private void createAppendices() {
        Element appendices = document.createElement("appendices");
        for (String tool : map_tool_files_xml.keySet()){
            for(String filename: map_tool_files_xml.get(tool)){
                Element appendix = document.createElement("appendix");
                Element te = document.createElement("tool");
                te.appendChild(document.createTextNode(tool));
                appendix.appendChild(te);
                Element target = document.createElement("target_tag");
                target.appendChild(document.createTextNode(map_target_tag.get(tool)));
                appendix.appendChild(target);
                Element fe = document.createElement("filename");
                fe.appendChild(document.createTextNode(filename));
                appendix.appendChild(fe);
                appendices.appendChild(appendix);
            }
        }
        root.appendChild(appendices);
    }

    /**
     * Walks tools in registration order and, within each tool, files in the order they were added.
     * For example, kwic with two files followed by words with one file gives three result
     * elements, tagged kwic, kwic, words, with target_tag line, line, entry.
     */
    private void createResults() {
        Element results = document.createElement("results");
        for (String tool : map_tool_files_xml.keySet()){
            for(String filename: map_tool_files_xml.get(tool)){
                Element result = document.createElement("result");
                Element te = document.createElement("tool");
                te.appendChild(document.createTextNode(tool));
                result.appendChild(te);
                Element target = document.createElement("target_tag");
                target.appendChild(document.createTextNode(map_target_tag.get(tool)));
                result.appendChild(target);
                Element fe = document.createElement("filename");
                fe.appendChild(document.createTextNode(filename));
                result.appendChild(fe);
                results.appendChild(result);
            }
        }
        root.appendChild(results);
    }

    private void createReferences() {
        // The markup inside these strings goes into text nodes, so it is written escaped, as
        // &lt;url&gt; and the like, and readers of the XML must handle it as text.
        List<String> refs = new ArrayList<>();
        refs.add("Hollis, V., Dunmore, P., & Varga, T. (2020).\u00A0" +
                "#ObteroBox 5.x and 6.x\u00A0[software]. Available at: " +
                "<url>" +
                "http://corpora.example/lancsbox" +
                "</url>.");
        refs.add("Hollis, V., Okafor, M., & Varga, T. (2018). #ObteroBox 4.x" +
                " [software]. Available at: <url>http://corpora.example/lancsbox" +
                "</url>.");
        refs.add("Hollis, V., Varga, T., & Pryce, S. (2015). " +
                "<url>" +
                "Collocations in context: A new perspective on collocation networks" +
                "<link>" +
                "http://www.ingentaconnect.com/content/jbp/ijcl/2015/00000020/00000002/art00001" +
                "</link>" +
                "</url>" +
                ". <i>International Journal of Corpus Linguistics, 20</i>(2), 139-173.");
        refs.add("Hollis, V. (2018).\u00A0" +
                "<i>Statistics in corpus linguistics: A practical guide</i>. " +
                "Cambridge: Cambridge University Press.");
        // Each string becomes the text of one reference element, in the order the strings were
        // added.
        Element references = document.createElement("references");
        for(String r: refs){
            Element reference = document.createElement("reference");
            reference.appendChild(document.createTextNode(r));
            references.appendChild(reference);
        }
        root.appendChild(references);
    }

    /**
     * Chooses the wording by corpus count: exactly one corpus gives the singular, while zero or
     * two or more give the plural.
     */
    private void createMethod() {
        Element method = document.createElement("method");
        Element data = document.createElement("data");
        Element text = document.createElement("text");
        Element procedure = document.createElement("procedure");

        method.appendChild(data);
        method.appendChild(procedure);
        data.appendChild(text);
        text.appendChild(document.createTextNode(this.corpora.size() == 1
                ? "The study analyzed the following corpus:"
                : "The study analyzed the following corpora:"));

        root.appendChild(method);
    }

    /**
     * The \n sequences stay inside the text node as line breaks; how they are shown is left to
     * whatever reads the XML.
     */
    private void createIntroduction() {
        Element introduction = document.createElement("introduction");
        Element text = document.createElement("text");
        introduction.appendChild(text);
        text.appendChild(document.createTextNode(
                "This research report was automatically produced by #ObteroBox (" +
                        "Hollis et al." + " 2019)," +
                        " a corpus analysis tool\n" +
                        " developed at Redfield College. It uses the cutting-edge technology and statistical" +
                        " sophistication\n (" +
                        "Hollis" + " 2018) to analyse and visualize corpus data."
        ));

        root.appendChild(introduction);
    }

    /**
     * The tsvFolder value is the dataFolder of the first corpus in the caller's order, taken
     * before sorting; an empty corpora list throws IndexOutOfBoundsException here. The corpora are
     * then written in natural string order, so uppercase names come before lowercase ones.
     */
    private void createCorpora() {
        corporaRoot = document.createElement("corpora");
        Element tsvFolderElmt = document.createElement("tsvFolder");
        tsvFolderElmt.appendChild(document.createTextNode((String) user_corpora.get(corpora.get(0)).get("dataFolder")));
        corporaRoot.appendChild(tsvFolderElmt);
        corpora.sort(Comparator.comparing(String::toString));
        for(String corpusName: corpora){
            // A name missing from user_corpora passes null to createCorpus, which then fails with
            // a NullPointerException.
            createCorpus(user_corpora.get(corpusName));
        }
        root.appendChild(corporaRoot);
    }
    /**
     * Turns one corpus map into a corpus element with one child per key, named after that key.
     * Every key must therefore be a valid XML name, or createElement throws DOMException.
     */
    private void createCorpus(Map<String, Object> map) {
        Element corpus = document.createElement("corpus");
        for(String key: map.keySet()){
            Element newElement = document.createElement(key);
            if(map.get(key) instanceof String){
                newElement.appendChild(document.createTextNode((String) map.get(key)));
            } else {
                // Any non-string value is cast unchecked to a map from search term to detail map.
                // For example, {"love": {"hits": "12"}} becomes one searchterm_info element
                // holding value love and hits 12.
                Map<String, Map<String, String> > subMap = (Map)map.get(key);

                for(String key2: subMap.keySet()){
                    Element searTermInfoElement = document.createElement("searchterm_info");

                    Map<String, String> subSubMap = subMap.get(key2);
                    Element searchTermValueElement = document.createElement("value");
                    searchTermValueElement.appendChild(document.createTextNode(key2));
                    searTermInfoElement.appendChild(searchTermValueElement);
                    for(String key3: subSubMap.keySet()){
                        Element infoDetailInfoElement = document.createElement(key3);
                        infoDetailInfoElement.appendChild(document.createTextNode(subSubMap.get(key3)));
                        searTermInfoElement.appendChild(infoDetailInfoElement);
                    }
                    newElement.appendChild(searTermInfoElement);
                }
            }
            corpus.appendChild(newElement);
        }
        corporaRoot.appendChild(corpus);
    }

    /**
     * Writes two lists. The first has a tool_used entry for each name in the constructor's tools
     * list, in that order. The second has a tool entry with name and description for every key of
     * map_tools, whose HashMap iteration order is not defined.
     */
    private void createTools() {
        Element tools_used = document.createElement("tools_used");
        for(String tool: this.tools){
            Element tt = document.createElement("tool_used");
            tt.appendChild(document.createTextNode(tool));
            tools_used.appendChild(tt);
        }
        root.appendChild(tools_used);

        Element tools = document.createElement("tools");
        for (String tool : map_tools.keySet()) {
            Element tt = document.createElement("tool");
            Element name = document.createElement("name");
            name.appendChild(document.createTextNode(tool));
            tt.appendChild(name);
            Element description = document.createElement("description");
            description.appendChild(document.createTextNode(map_tools.get(tool)));
            tt.appendChild(description);
            // Every map_tools key is an enum constant name, so valueOf does not throw here; only
            // tools with a folder in toolTSVFolders get a tsvFolder child.
            if (toolTSVFolders.containsKey(WizardProperties.ToolType.valueOf(tool))) {
                Element tsvFolder = document.createElement("tsvFolder");
                tsvFolder.appendChild(document.createTextNode(toolTSVFolders.get(WizardProperties.ToolType.valueOf(tool))));
                tt.appendChild(tsvFolder);
            }
            tools.appendChild(tt);
        }
        root.appendChild(tools);
    }

    /**
     * Writes one search_term per term, in list order; an empty list yields an empty search_terms
     * element.
     */
    private void createSearchTerms() {
        Element search_terms = document.createElement("search_terms");
        for(String term: terms){
            Element search_term = document.createElement("search_term");
            search_term.appendChild(document.createTextNode(term));
            search_terms.appendChild(search_term);
        }
        root.appendChild(search_terms);
    }

    private void createTitle() {
        Element firstName = document.createElement("title");
        firstName.appendChild(document.createTextNode(title));
        root.appendChild(firstName);
    }




    /**
     * Keeps HTML paths and settings in their own maps; _generateXML reads only the XML maps, so
     * paths added here do not appear in the report.
     */
    public void addToolHTML(String tool, String filepath, Map<String, String> settings){
        if(!map_tool_files_html.containsKey(tool)){
            map_tool_files_html.put(tool, new ArrayList<String>());
        }
        map_tool_files_html.get(tool).add(filepath);
        map_file_settings_html.put(filepath, settings);
        assert settings != null;
    }

    /**
     * mkdirs returns false when the folder already exists, so an existing folder also raises the
     * exception, just as a failed creation does.
     */
    private void createFolder(String f) throws Exception {
        File newFolder = new File(f);
        boolean created = newFolder.mkdirs();
        if(!created){
            throw new Exception("Cannot create " + f);
        }
    }

    /**
     * Converts a path to a file: URI, resolving relative paths against the working directory; for
     * example, a/b.xml run from /home/u gives file:/home/u/a/b.xml.
     */
    private String getNormalizedFilename(String filename){
        File file = new File(filename);
        return file.toURI().toString();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setUserCorpora(Map<String, Map<String, Object>> user_corpora) {
        this.user_corpora = user_corpora;
    }

    /**
     * Records a single-term image; createImages writes its fields in the order tool, corpus,
     * terms, filename, type.
     */
    public void addImageXML(String tool, String corpusName, String term, String filename) {
        images.add(new Quintet(tool, corpusName, term, filename, "single"));
    }
    /**
     * Joins the terms with a vertical bar, so ["a", "b"] is stored as a|b with type multiple; an
     * empty list gives an empty terms string.
     */
    public void addImageXML(String tool, String corpusName, List<String> terms, String filename) {
        images.add(new Quintet(tool, corpusName, String.join("|", terms), filename, "multiple"));
    }

    /**
     * Reads the five tuple values by position and casts each one to String; both addImageXML
     * overloads store strings in every position.
     */
    private void createImages() {
        Element imagesElement = document.createElement("images");
        Element te;
        for(Object o: images) {
            Quintet q = (Quintet)o;
            Element image = document.createElement("image");
            te = document.createElement("tool");
            te.appendChild(document.createTextNode((String) q.getValue0()));
            image.appendChild(te);
            te = document.createElement("corpus");
            te.appendChild(document.createTextNode((String) q.getValue1()));
            image.appendChild(te);
            te = document.createElement("terms");
            te.appendChild(document.createTextNode((String) q.getValue2()));
            image.appendChild(te);
            te = document.createElement("filename");
            te.appendChild(document.createTextNode((String) q.getValue3()));
            image.appendChild(te);
            te = document.createElement("type");
            te.appendChild(document.createTextNode((String) q.getValue4()));
            image.appendChild(te);
            imagesElement.appendChild(image);
        }
        root.appendChild(imagesElement);
    }

}
