/*
 * Parses a result XML file with DOM and flattens its first head element into an ordered map of
 * element names to text. getHeader wraps readHeader and turns any parse or I/O failure into an
 * empty map. Settings elements are nested one level deeper and get a prefix, so their names cannot
 * collide with the top-level head entries.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.docs;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the head element of a wizard result XML file, as GeneratorBase.populateHead writes it.
 * Each child element gives name to text; the children of "settings" are keyed "setting_" + name.
 */
public class WizardXmlHeader {

	private static final String SETTINGS = "settings";
	private static final String SETTING_PREFIX = "setting_";

	protected String filename;

	public WizardXmlHeader(String xmlFilename) {
		this.filename = xmlFilename;
	}

	protected Map<String, String> readHeader(String filename) throws ParserConfigurationException, IOException, SAXException {
		Map<String, String> header = new LinkedHashMap<String, String>();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are switched off; a parser that does not support
		// these features throws ParserConfigurationException here.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new File(filename));
		// Adjacent text nodes are merged, so getTextContent below sees each value as one piece.
		doc.getDocumentElement().normalize();

		NodeList heads = doc.getElementsByTagName("head");
		// A file with no head element gives an empty map rather than an error.
		if (heads.getLength() == 0) {
			return header;
		}
		// Only the first head element is read, and only its direct children are walked.
		NodeList children = heads.item(0).getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (child.getNodeName().equals(SETTINGS)) {
				NodeList settings = child.getChildNodes();
				for (int j = 0; j < settings.getLength(); j++) {
					Node setting = settings.item(j);
					if (setting.getNodeType() == Node.ELEMENT_NODE) {
						// getTextContent joins the text of every descendant; a repeated setting
						// name overwrites the earlier value but keeps the first entry's place in
						// the map.
						header.put(SETTING_PREFIX + setting.getNodeName(), setting.getTextContent());
					}
				}
			} else {
				// The order of elements in the file is kept, because the map is a LinkedHashMap.
				header.put(child.getNodeName(), child.getTextContent());
			}
		}
		return header;
	}

	/**
	 * Returns an empty map if the file cannot be read or parsed.
	 */
	public Map<String, String> getHeader() {
		try {
			return this.readHeader(this.filename);
		} catch (ParserConfigurationException | IOException | SAXException e) {
			e.printStackTrace();
		}
		return new LinkedHashMap<String, String>();
	}
}
