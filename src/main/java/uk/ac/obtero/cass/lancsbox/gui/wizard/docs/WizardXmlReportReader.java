/*
 * Reads a report XML file into fields that a report builder then queries: title, introduction,
 * method text, per-corpus and per-tool data, search terms, references, result tables, images and
 * tools used. parse() must run first, since every accessor reads fields that only _parse fills.
 * Each result element names a further XML file. WizardXmlHeader reads that file's header to build
 * a table title and an entry in the tool → corpus → search term → settings map. The body becomes a
 * row table through WizardXmlToFrame, or through readResultsKwicx2Xml for the text tool. The inner
 * Corpora and Tools classes gather element text per corpus short_name and per tool name.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.docs;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.javatuples.Quintet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties;

public class WizardXmlReportReader {

	private final static Logger LOGGER = Logger.getLogger(WizardXmlReportReader.class.getName());

	/**
	 * Path of the report XML, read only by _parse.
	 */
	private String filename;

	// outer level elements
	private String title;
	private String introduction;
	/**
	 * Raw method text that still holds the [[CORPORA-LIST]] and [[CORPORA-TOKENS]] placeholders;
	 * method_text() fills them on each call.
	 */
	private String method_text;

	private Corpora corpora;
	private Tools tools;
	
	/**
	 * Text of each search_term element in document order; its first entry picks the default term
	 * in the three-argument getToolSetting.
	 */
	private ArrayList<String> search_terms;
	private List<String> references;
	/**
	 * Keyed by the title built from each result file's header, so two results with the same title
	 * keep only the later table; each table's first row holds the headings.
	 */
	private Map<String, List<List<String>>> results;
	private List<String> tools_used = new ArrayList<String>();

	/**
	 * Each entry holds (tool, corpus, terms, filename, type) as strings, in the order of the image
	 * elements.
	 */
	private List<Quintet> images;

	/**
	 * Tool → corpus → search term → setting name with its "setting_" prefix removed → value,
	 * filled by populateSettings from each result file's header.
	 */
	private Map<String, Map<String, Map<String, Map<String, String>>>> settings = new HashMap<>();

	public WizardXmlReportReader(String filename) {

		this.filename = filename;

	}

	/**
	 * Every exception is printed and handed on as an IOException, so no report is made from a
	 * file that could not be read in full.
	 */
	public void parse() throws IOException {

		try {
			this._parse();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (SAXException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (Exception e) {
			// Also catches runtime errors, such as a NullPointerException when an expected element
			// is absent, and the plain Exceptions thrown for incomplete result or image elements.
			e.printStackTrace();
			throw new IOException(e);
		}

	}

	public String title() {
		return this.title;
	}

	public String introduction() {
		// Runs of whitespace, including the newlines and indentation of the XML text, become
		// single spaces.
		return this.normalizeString(this.introduction);
	}

	public String method_text() {

		// Example: corpora "corpB" and "corpA" with tokens "1,000" and "2,500" give "corpA, corpB"
		// and "3,500" in a comma-grouping locale; normalizing comes last, so inserted values are
		// collapsed too.
		String new_method_text = this.method_text.replace("[[CORPORA-LIST]]", this.corpora.getCorpusNamesPretty());
		new_method_text = new_method_text.replace("[[CORPORA-TOKENS]]", this.corpora.getTokensCount());

		return this.normalizeString(new_method_text);

	}

	/**
	 * This is used to get a single setting from the first corpus, and for the
	 * first search term.
	 * 
	 * @param tool
	 * @param settingKey
	 * @return
	 */
	public String getToolSetting(String tool, String settingKey) {
		// Each level takes the first key in HashMap iteration order, which need not match document
		// order; a tool with no settings makes toolLevel null and throws a NullPointerException.
		Map<String, Map<String, Map<String, String>>> toolLevel = settings.get(tool);
		Map<String, Map<String, String>> corpusLevel = toolLevel.get(toolLevel.keySet().iterator().next());
		Map<String, String> termLevel = corpusLevel.get(corpusLevel.keySet().iterator().next());

		return termLevel.get(settingKey);
	}

	/**
	 * This is used to get a setting for a corpus. The first search term is used
	 * if the corpus has settings for it, otherwise the empty search term.
	 * 
	 * @param tool
	 * @param corpus
	 * @param settingKey
	 * @return
	 */
	public String getToolSetting(String tool, String corpus, String settingKey) {

		// Example: search_terms ["love"] and a corpus with settings under "love" uses "love"; a
		// corpus whose results had no setting_term is stored under "", which is used instead; if
		// neither key exists the second get returns null and throws.
		String stToUse = (this.search_terms.size() > 0 && this.settings.get(tool).get(corpus).containsKey(this.search_terms.get(0))) ? this.search_terms.get(0) : "";
		return this.settings.get(tool).get(corpus).get(stToUse).get(settingKey);
	}

	/**
	 * 
	 * This is used to get a setting for a corpus, which includes a search term.
	 * 
	 * @param tool
	 * @param corpus
	 * @param searchTerm
	 * @param settingKey
	 * @return
	 */
	public String getToolSetting(String tool, String corpus, String searchTerm, String settingKey) {
		// Exact lookup: any missing tool, corpus or term level throws a NullPointerException,
		// while a missing settingKey returns null.
		return this.settings.get(tool).get(corpus).get(searchTerm).get(settingKey);
	}

	protected void _parse() throws Exception {

		File fXmlFile = new File(this.filename);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are switched off and entity references are not
		// expanded, so parsing loads only the named file.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(fXmlFile);
		// Merges adjacent text nodes, so each getTextContent below sees whole strings.
		doc.getDocumentElement().normalize();

		// Get the title
		NodeList nodes = doc.getElementsByTagName("title");
		// getElementsByTagName searches the whole tree in document order, so this takes the first
		// title element at any depth; if there is none, item(0) is null and the
		// NullPointerException reaches parse as an IOException.
		this.title = nodes.item(0).getTextContent();

		// get the introduction + text
		nodes = doc.getElementsByTagName("introduction");
		// Only the first text element inside the first introduction element is used.
		nodes = ((Element) nodes.item(0)).getElementsByTagName("text");
		this.introduction = nodes.item(0).getTextContent();

		// get the method
		nodes = doc.getElementsByTagName("method");
		// Follows method → data → text, always taking the first match at each step.
		nodes = ((Element) nodes.item(0)).getElementsByTagName("data");
		nodes = ((Element) nodes.item(0)).getElementsByTagName("text");
		this.method_text = nodes.item(0).getTextContent();

		// Get the corpora
		this.corpora = new Corpora();
		// Matches corpus elements at any depth, including the text-only corpus child of each image
		// element; those have no element children and so add nothing.
		nodes = doc.getElementsByTagName("corpus"); // returns NodeList
		for (int i = 0; i < nodes.getLength(); i++) {

			NodeList children = nodes.item(i).getChildNodes();

			// Corpus elements without a short_name child all merge under the key "unknown".
			String short_name = "unknown";

			// Prepare for corpus objects... get the short_name first
			for (int j = 0; j < children.getLength(); j++) {
				Node cNode = children.item(j);
				if (cNode.getNodeType() == Node.ELEMENT_NODE && cNode.getNodeName().equals("short_name")) {
					short_name = cNode.getTextContent();
					break;
				}
			}

			// then fill in the data
			for (int j = 0; j < children.getLength(); j++) {
				Node cNode = children.item(j);
				if (cNode.getNodeType() == Node.ELEMENT_NODE) {
					// searchterms_info is the only child stored as a nested map instead of its
					// text.
					if (cNode.getNodeName().equals("searchterms_info")) {
						Map<String, Map<String, String>> searchTermsInfoMap = new HashMap<>();
						// Iterate through each search term and add them
						int nbTerms = cNode.getChildNodes().getLength();
						for (int termElementIndex = 0; termElementIndex < nbTerms; termElementIndex++) {
							Node termElementNode = cNode.getChildNodes().item(termElementIndex);
							if (termElementNode.getNodeType() == Node.ELEMENT_NODE) {
								Map<String, String> infosMap = new HashMap<>();
								// A term without a value element is stored under a null key, and a
								// repeated value overwrites the earlier term's information.
								String termValue = null;
								// Iterate the informations of the terms
								int nbInfos = cNode.getChildNodes().item(termElementIndex).getChildNodes().getLength();
								for (int infoElementIndex = 0; infoElementIndex < nbInfos; infoElementIndex++) {
									Node infoElementNode = cNode.getChildNodes().item(termElementIndex).getChildNodes().item(infoElementIndex);
									if (infoElementNode.getNodeType() == Node.ELEMENT_NODE) {
										if (infoElementNode.getNodeName().equals("value")) {
											// The search term itself
											termValue = infoElementNode.getTextContent();
										} else {
											// Any other information about the term, e.g. the frequency
											infosMap.put(infoElementNode.getNodeName(), infoElementNode.getTextContent());
										}
									}
								}
								searchTermsInfoMap.put(termValue, infosMap);
							}
						}
						// The stored value maps each term's value to its other child elements,
						// e.g. "love" → {frequency → "42"}.
						this.corpora.add(short_name, cNode.getNodeName(), searchTermsInfoMap);

					} else {
						// The full text content is kept, so an element with nested children stores
						// their joined text.
						this.corpora.add(short_name, cNode.getNodeName(), cNode.getTextContent());
					}
				}
			}
		}

		// Tools
		this.tools = new Tools();
		// Also matches the text-only tool children of result and image elements, which add nothing
		// because they have no element children.
		nodes = doc.getElementsByTagName("tool");
		for (int i = 0; i < nodes.getLength(); i++) {

			NodeList children = nodes.item(i).getChildNodes();

			// Tool elements without a name child all merge under "unknown".
			String name = "unknown";

			// Prepare for tool objects... get the name first
			for (int j = 0; j < children.getLength(); j++) {
				Node cNode = children.item(j);
				if (cNode.getNodeType() == Node.ELEMENT_NODE && cNode.getNodeName().equals("name")) {
					name = cNode.getTextContent();
					break;
				}
			}

			// then fill in the data
			for (int j = 0; j < children.getLength(); j++) {
				Node cNode = children.item(j);
				if (cNode.getNodeType() == Node.ELEMENT_NODE) {
					// Stores keys such as description and tsvFolder, which
					// Tools.getToolDescriptions and getToolTSVFolders read.
					this.tools.add(name, cNode.getNodeName(), cNode.getTextContent());
				}
			}

		}


		// Search Terms
		this.search_terms = new ArrayList<String>();
		// Search terms keep their raw text; unlike references, they are not normalized.
		nodes = doc.getElementsByTagName("search_term");
		for (int i = 0; i < nodes.getLength(); i++) {
			this.search_terms.add(nodes.item(i).getTextContent());
		}

		// References
		this.references = new ArrayList<String>();
		nodes = doc.getElementsByTagName("reference");
		for (int i = 0; i < nodes.getLength(); i++) {
			this.references.add(this.normalizeString(nodes.item(i).getTextContent()));
		}

		// Results
		this.results = new HashMap<String, List<List<String>>>();
		// If a child repeats inside one result, its last occurrence wins.
		nodes = doc.getElementsByTagName("result");
		for (int i = 0; i < nodes.getLength(); i++) {
			NodeList children = nodes.item(i).getChildNodes();

			String tool = "unknown", filename = "unknown", target_tag = "unknown";
			for (int j = 0; j < children.getLength(); j++) {
				Node cNode = children.item(j);
				if (cNode.getNodeType() == Node.ELEMENT_NODE) {
					if (cNode.getNodeName().equals("tool")) {
						tool = cNode.getTextContent();
					}
					if (cNode.getNodeName().equals("filename")) {
						filename = cNode.getTextContent();
					}
					if (cNode.getNodeName().equals("target_tag")) {
						target_tag = cNode.getTextContent();
					}
				}
			}
			// The "unknown" default doubles as the missing marker, so a child whose text is
			// literally "unknown" is rejected too.
			if (tool.equals("unknown")) {
				throw new Exception("Did not detect tool!");
			}
			if (filename.equals("unknown")) {
				throw new Exception("Did not detect filename!");
			}
			if (target_tag.equals("unknown")) {
				throw new Exception("Did not detect target tag!");
			}

			WizardXmlHeader head = new WizardXmlHeader(filename);
			Map<String, String> header = head.getHeader();

			// Example: a keywords result with setting_corpus_1 "A" and setting_corpus_2 "B" gives
			// "A - B"; tool "T" with corpusName "C", setting_term "love" and setting_parameters
			// "P" gives "T - Corpus: C - Term: love (P)". An absent header key is joined as the
			// text "null".
			String title = tool.equals(WizardProperties.ToolType.keywords.name()) ? header.get("setting_corpus_1") + " - " + header.get("setting_corpus_2") : tool + " - Corpus: " + header.get("corpusName");
			if (header.containsKey("setting_term")) {
				title += " - Term: " + header.get("setting_term");
			}
			if (header.containsKey("setting_parameters")) {
				title += " (" + header.get("setting_parameters") + ")";
			}
			
			// Strips the prefix, so the header key "setting_corpus" becomes the setting "corpus".
			HashMap<String, String> settingsMap = new HashMap<>();
			header.forEach((key, value) -> {
				if(key.startsWith("setting_")) {
					settingsMap.put(key.substring("setting_".length()), value);
				}
			});
			
			// A missing corpus or term becomes "", the key that the three-argument getToolSetting
			// falls back to.
			String corpus = settingsMap.getOrDefault("corpus", "");
			String searchTerm = settingsMap.getOrDefault("term", "");
			
			this.populateSettings(tool, corpus, searchTerm, settingsMap);
			
			
			
			// Text tool results are read as single-column lines; the others become tables whose
			// rows are target_tag elements, with -1 meaning no row limit.
			if (!tool.equals(WizardProperties.ToolType.text.name())) {
				WizardXmlToFrame frame = new WizardXmlToFrame(filename, target_tag, -1);
				// getData returns null if the file cannot be read or parsed, and that null is
				// stored as the table.
				List<List<String>> data = frame.getData();
				results.put(title, data);
			} else {
				List<List<String>> data = this.readResultsKwicx2Xml(filename);
				results.put(title, data);
			}

		}

		// Images
		this.images = get_images(doc);

		// tools used
		nodes = doc.getElementsByTagName("tool_used");
		for (int i = 0; i < nodes.getLength(); i++) {
			NodeList children = nodes.item(i).getChildNodes();
			// Text of each tool_used element at any depth, in document order.
			tools_used.add(nodes.item(i).getTextContent());
		}

	}

	/**
	 * Creates any missing tool or corpus level; with putIfAbsent, the first result seen for a
	 * tool, corpus and term keeps its settings and later ones are dropped.
	 */
	private void populateSettings(String tool, String corpus, String searchTerm, Map<String, String> leafSettings) {
		if (this.settings.containsKey(tool)) {
			if (this.settings.get(tool).containsKey(corpus)) {
				this.settings.get(tool).get(corpus).putIfAbsent(searchTerm, leafSettings);
			} else {
				Map<String, Map<String, String>> searchTermMap = new HashMap<>();
				searchTermMap.put(searchTerm, leafSettings);
				this.settings.get(tool).put(corpus, searchTermMap);
			}
		} else {
			Map<String, Map<String, String>> searchTermMap = new HashMap<>();
			searchTermMap.put(searchTerm, leafSettings);
			Map<String, Map<String, Map<String, String>>> corpusMap = new HashMap<>();
			corpusMap.put(corpus, searchTermMap);
			this.settings.put(tool, corpusMap);
		}
	}

	/**
	 * Every image element must have tool, filename, type, corpus and terms children, or an
	 * Exception is thrown and parse reports it as an IOException; Quintet is used as a raw type,
	 * hence the unchecked warning.
	 */
	@SuppressWarnings("unchecked")
	private List<Quintet> get_images(Document doc) throws Exception {
		List<Quintet> images = new ArrayList<>();
		NodeList nodes = doc.getElementsByTagName("image");
		for (int i = 0; i < nodes.getLength(); i++) {
			NodeList children = nodes.item(i).getChildNodes();

			String tool = "unknown", corpus = "unknown", terms = "unknown", filename = "unknown", type = "unknown";
			for (int j = 0; j < children.getLength(); j++) {
				Node cNode = children.item(j);
				if (cNode.getNodeType() == Node.ELEMENT_NODE) {
					if (cNode.getNodeName().equals("tool")) {
						tool = cNode.getTextContent();
					}
					if (cNode.getNodeName().equals("filename")) {
						filename = cNode.getTextContent();
					}
					if (cNode.getNodeName().equals("type")) {
						type = cNode.getTextContent();
					}
					if (cNode.getNodeName().equals("corpus")) {
						corpus = cNode.getTextContent();
					}
					if (cNode.getNodeName().equals("terms")) {
						terms = cNode.getTextContent();
					}
				}
			}
			if (tool.equals("unknown")) {
				throw new Exception("Did not detect tool!");
			}
			if (filename.equals("unknown")) {
				throw new Exception("Did not detect filename!");
			}
			if (type.equals("unknown")) {
				throw new Exception("Did not detect type tag!");
			}
			if (corpus.equals("unknown")) {
				throw new Exception("Did not detect corpus!");
			}
			if (terms.equals("unknown")) {
				throw new Exception("Did not detect terms tag!");
			}
			
			images.add(new Quintet(tool, corpus, terms, filename, type));

		}
		return images;
	}

	/**
	 * Builds a one-column table: the heading "LINES", then the raw text of each line element.
	 * Example: two line elements give [["LINES"], [first], [second]].
	 */
	private List<List<String>> readResultsKwicx2Xml(String filename) throws ParserConfigurationException, IOException, SAXException {

		File fXmlFile = new File(filename);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		Document doc = dBuilder.parse(fXmlFile);
		doc.getDocumentElement().normalize();
		NodeList lineList = doc.getElementsByTagName("line");

		List<List<String>> list = new ArrayList<List<String>>();

		for (int i = 0; i < lineList.getLength(); i++) {
			List<String> ilist = new ArrayList<String>();
			Element entryNode = (Element) lineList.item(i);
			String tc = entryNode.getTextContent();

			ilist.add(tc);

			list.add(ilist);
		}

		List<String> ilist = new ArrayList<String>();
		ilist.add("LINES");
		// The heading goes in at index 0 only after the loop, so the row indices are unaffected
		// while filling.
		list.add(0, ilist);

		return list;
	}

	/**
	 * Each entry element becomes a table named by its title attribute: the first row holds the
	 * column1 and column2 attributes, and each following row holds the first order and value text
	 * of a row element at any depth. Absent attributes read as "", and a repeated title replaces
	 * the earlier table.
	 */
	@SuppressWarnings("unused")
	protected Map<String, List<List<String>>> readResultsKeywordsXml(String filename) throws ParserConfigurationException, IOException, SAXException {

		File fXmlFile = new File(filename);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(fXmlFile);

		Map<String, List<List<String>>> results_keywords = new HashMap<String, List<List<String>>>();

		doc.getDocumentElement().normalize();
		NodeList entryList = doc.getElementsByTagName("entry");
		for (int i = 0; i < entryList.getLength(); i++) {

			List<List<String>> list = new ArrayList<List<String>>();
			List<String> ilist = new ArrayList<String>();

			Element entryNode = (Element) entryList.item(i);

			String column1 = entryNode.getAttribute("column1");
			String column2 = entryNode.getAttribute("column2");
			String title = entryNode.getAttribute("title");

			ilist.add(column1);
			ilist.add(column2);

			list.add(ilist);

			NodeList rows = entryNode.getElementsByTagName("row");

			for (int j = 0; j < rows.getLength(); j++) {

				ilist = new ArrayList<String>();

				Element row = (Element) rows.item(j);

				NodeList orders = row.getElementsByTagName("order");
				NodeList values = row.getElementsByTagName("value");
				String order = orders.item(0).getTextContent();
				String value = values.item(0).getTextContent();

				ilist.add(order);
				ilist.add(value);

				list.add(ilist);
			}

			results_keywords.put(title, list);

		}

		return results_keywords;

	}

	public List<String> tools_used() {
		return this.tools_used;
	}

	public String corpora_tsvFolder() {
		// Takes the dataFolder element of the first corpus in document order; this throws if there
		// are no corpora or that element is missing.
		return this.corpora.getTSVFolder();
	}

	public String corpora_getKeyValue(String corpus, String key) {
		return this.corpora.get(corpus, key);
	}

	public List<List<String>> corpora_table() {
		return this.corpora.table();
	}
	
	public Map<String, Map<String, Map<String, String>>> corpora_searchtermsinfo() {
		return this.corpora.getCorpusSearchTermsInfo();
	}

	public Map<String, String> tool_descriptions() {
		return this.tools.getToolDescriptions();
	}

	public Map<WizardProperties.ToolType, String> tool_tsvFolders() {
		return this.tools.getToolTSVFolders();
	}

	public List<String> search_terms() {
		return this.search_terms;
	}

	public List<String> references() {
		return this.references;
	}

	public Map<String, List<List<String>>> results() {
		return this.results;
	}

	protected String normalizeString(String original) {
		// Unlike Corpora.normalizeString, this throws a NullPointerException for null input.
		return original.trim().replaceAll("\\s+", " ");
	}

	public List<String> corpora_names() {
		// Copies the names in insertion order, which is the order of the corpus elements in the
		// file.
		return this.corpora.getCorpusNames().stream().collect(Collectors.toList());
	}

	/**
	 * Maps each corpus short_name to its element names and values, each value a String except
	 * searchterms_info, which is a nested map; titleMap pairs each table heading with the element
	 * that fills it.
	 */
	class Corpora {

		protected Map<String, Map<String, Object>> map;
		private Map<String, String> titleMap;

		public Corpora() {
			// In the manager's (name) order, in which the keyword comparisons are named and looked up.
			this.map = new LinkedHashMap<String, Map<String, Object>>();

			// set up the table headings
			this.titleMap = new LinkedHashMap<String, String>();
			// Insertion order here sets the order of the table's heading row and columns.
			this.titleMap.put("Name", "short_name");
			this.titleMap.put("Language", "language");
			this.titleMap.put("Texts", "text_count");
			this.titleMap.put("Tokens", "tokens");
			this.titleMap.put("Additional information", "add_info");
		}

		public void add(String corpusName, String key, Object value) {

			if (!this.map.containsKey(corpusName)) {
				this.map.put(corpusName, new HashMap<String, Object>());
			}

			this.map.get(corpusName).put(key, value);

		}

		public String get(String corpusName, String key) {
			if (!this.map.containsKey(corpusName)) {
				return null;
			}
			if (!this.map.get(corpusName).containsKey(key)) {
				return null;
			}
			// Non-String values, such as the searchterms_info map, come back as null rather than
			// failing a cast.
			if (!(this.map.get(corpusName).get(key) instanceof String)) {
				return null;
			}

			return (String) this.map.get(corpusName).get(key);
		}

		public String getTSVFolder() {
			// corpora_names comes from the same LinkedHashMap, so index 0 is the first corpus
			// added.
			return this.map.get(corpora_names().get(0)).get("dataFolder").toString();
		}

		public Set<String> getCorpusNames() {
			return this.map.keySet();
		}

		public String getCorpusNamesPretty() {
			// Sorted alphabetically, unlike the insertion order of getCorpusNames.
			List<String> list = this.map.keySet().stream().sorted().collect(Collectors.toList());
			return String.join(", ", list);
		}

		public Set<String> getCorpusKeys() {
			Set<String> set = new HashSet<String>();
			for (String corpusName : this.map.keySet()) {
				set.addAll(this.map.get(corpusName).keySet());
			}
			return set;
		}
		
		public List<String> getCorpusDescriptions() {
			List<String> list = new ArrayList<>();
			for(String corpusName : this.map.keySet()) {
				// A missing description becomes "" through the null-tolerant normalizeString
				// below.
				list.add(normalizeString((String) this.map.get(corpusName).get("description")));
			}
			return list;
		}

		@SuppressWarnings("unchecked")
		public Map<String, Map<String, Map<String, String>>> getCorpusSearchTermsInfo() {
			Map<String, Map<String, Map<String, String>>> res = new HashMap<>();

			for(String corpusName : this.map.keySet()) {
				// Corpora without a searchterms_info element map to null.
				res.put(corpusName, (Map<String, Map<String, String>>) this.map.get(corpusName).get("searchterms_info"));
			}
			return res;
		}

		public String getTokensCount() {
			int tokens = 0;
			for (String corpusName : this.map.keySet()) {
				if (this.map.get(corpusName).containsKey("tokens")) {
					try {
						// Commas are stripped before parsing, e.g. "1,234,567" becomes 1234567;
						// values such as "1.5" or "12k" fail and are skipped.
						tokens += Integer.parseInt(((String) this.map.get(corpusName).get("tokens")).replaceAll(",", ""));
					} catch (Exception e) {
						// unparsable counts are skipped
					}
				}
			}

			// Formats using the default locale's grouping separators.
			return NumberFormat.getInstance().format(tokens);
		}

		public List<List<String>> table() {
			List<List<String>> list = new ArrayList<List<String>>();
			List<String> sublist = new ArrayList<String>();
			sublist.addAll(this.titleMap.keySet());
			list.add(sublist);

			// Rows follow alphabetical corpus order; for each heading the corpus's keys are
			// scanned for the matching element, so a corpus missing one element gets no cell for
			// it and its row is shorter than the heading row.
			List<String> keys = this.map.keySet().stream().sorted().collect(Collectors.toList());
			for (String key1 : keys) {
				sublist = new ArrayList<String>();

				for (String key3 : this.titleMap.keySet()) {

					for (String key2 : this.map.get(key1).keySet()) {

						if (key2.equals(titleMap.get(key3))) {
							sublist.add((String) this.map.get(key1).get(key2));
						}

					}

				}
				list.add(sublist);
			}

			return list;
		}

		@Override
		public String toString() {
			List<String> list = new ArrayList<String>();
			for (String key1 : this.map.keySet()) {
				// key1 is the first level hierarchy: e.g. corpus name
				list.add("Corpus Name: " + key1);
				for (String key2 : this.map.get(key1).keySet()) {
					// key2 is the second level hierarchy: e.g. description
					list.add("\t" + key2 + ": " + this.map.get(key1).get(key2));
				}
			}
			return String.join("\n", list);
		}

		/**
		 * Returns "" instead of throwing when original is null.
		 */
		protected String normalizeString(String original) {
			String str;
			try {
				str = original.trim().replaceAll("\\s+", " ");
			} catch (Exception e) {
				str = "";
			}
			return str;

		}

	}
	
	public List<Quintet> images() {
		return this.images;
	}

	/**
	 * Maps each tool name to its element names and text; being a HashMap, tool order is
	 * unspecified.
	 */
	class Tools {

		protected Map<String, Map<String, String>> map;

		public Tools() {
			this.map = new HashMap<String, Map<String, String>>();
		}

		public void add(String toolName, String key, String value) {

			if (!this.map.containsKey(toolName)) {
				this.map.put(toolName, new HashMap<String, String>());
			}

			this.map.get(toolName).put(key, value);

		}

		public String get(String toolName, String key) {
			if (!this.map.containsKey(toolName)) {
				return null;
			}
			if (!this.map.get(toolName).containsKey(key)) {
				return null;
			}

			return this.map.get(toolName).get(key);
		}

		public Set<String> getToolNames() {
			return this.map.keySet();
		}

		public String getToolNamesPretty() {
			Set<String> set = this.map.keySet();
			// Names are joined in HashMap order, not document order.
			return String.join(", ", set);
		}

		public Set<String> getToolKeys() {
			Set<String> set = new HashSet<String>();
			for (String toolName : this.map.keySet()) {
				set.addAll(this.map.get(toolName).keySet());
			}
			return set;
		}

		public Map<String, String> getToolDescriptions() {
			Map<String, String> m = new HashMap<String, String>();
			for (String toolName : this.map.keySet()) {
				// Tools without a description element map to null.
				m.put(toolName, this.map.get(toolName).get("description"));
			}
			return m;
		}

		public Map<WizardProperties.ToolType, String> getToolTSVFolders() {
			Map<WizardProperties.ToolType, String> m = new HashMap<WizardProperties.ToolType, String>();
			for (String toolName : this.map.keySet()) {
				if (this.map.get(toolName).get("tsvFolder") != null) {
					// Only tools with a tsvFolder are included; ToolType.valueOf throws
					// IllegalArgumentException if the name is not one of its constants.
					m.put(WizardProperties.ToolType.valueOf(toolName), this.map.get(toolName).get("tsvFolder"));
				}
			}
			return m;
		}

		@Override
		public String toString() {
			List<String> list = new ArrayList<String>();
			for (String key1 : this.map.keySet()) {
				// key1 is the first level hierarchy: e.g. tool name
				list.add("Tool Name: " + key1);
				for (String key2 : this.map.get(key1).keySet()) {
					// key2 is the second level hierarchy: e.g. description
					list.add("\t" + key2 + ": " + this.map.get(key1).get(key2));
				}
			}
			return String.join("\n", list);
		}

	}


}
