/*
 * Turns an XML result file and its numbered continuation files into a list of rows. Each loop_tag
 * element gives one row holding the text of its element children, in order. The child element
 * names of the first such element in the first file become the heading row, which is placed first.
 * getData wraps readXml and returns null instead of throwing when a file cannot be read or parsed.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.docs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WizardXmlToFrame {

	protected String filename;
	/**
	 * Name of the element that each table row comes from, matched at any depth.
	 */
	protected String loop_tag;
	/**
	 * -1 means no limit; otherwise collecting stops once the list holds this many rows.
	 */
	private int max_rows;
	/**
	 * When true, a "ROW" heading and each element's 1-based position within its file are added as
	 * the first column; the shown code never sets it.
	 */
	private boolean _addDebugColumn = false;
	
	public WizardXmlToFrame(String filename, String loop_tag, int max_rows) {
		this.filename = filename;
		this.loop_tag = loop_tag;
		this.max_rows = max_rows;
	}

	protected List<List<String>> readXml(String filename) throws ParserConfigurationException, IOException, SAXException {
		NodeList nList = null;
		List<List<String>> list = new ArrayList<List<String>>();
		List<String> columns = new ArrayList<String>();

		File fXmlFile = new File(filename);
		int xmlFileSuffix = 0; // the first file is "xxx.xml", continuation files are "xxx__1.xml", "xxx__2.xml" etc.
		do {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			doc.getDocumentElement().normalize();
			nList = doc.getElementsByTagName(this.loop_tag);
			if(_addDebugColumn) {
				columns.add("ROW");
			}
			for (int i = 0; i < nList.getLength(); i++) {
				Node nNode = nList.item(i);
				List<String> ilist = new ArrayList<String>();
				if(_addDebugColumn) {
					ilist.add(Integer.toString(i + 1));
				}
				
				NodeList children = nNode.getChildNodes();

				for (int j = 0; j < children.getLength(); j++) {
					Node sNode = children.item(j);

					// build the table's column titles
					// the condition is, that we must be at the first row, and additionally a tag
					// element
					if (i == 0 && xmlFileSuffix == 0 && sNode.getNodeType() == Node.ELEMENT_NODE) {
						// "ID" keeps its form; other names have underscores turned into spaces and
						// the first letter capitalized, e.g. "text_count" becomes "Text count".
						columns.add(
								sNode.getNodeName().equals("ID") ? 
										sNode.getNodeName() : 
										StringUtils.capitalize(sNode.getNodeName().replaceAll("_", " "))
								);
					}

					if (sNode.getNodeType() == Node.ELEMENT_NODE) {
						ilist.add(sNode.getTextContent());
					}
				}
				list.add(ilist);
				
				if(this.max_rows > -1 && list.size() >= this.max_rows) {
					break;
				}
			}
			xmlFileSuffix += 1;
			// Example: "res.xml" is followed by "res__1.xml", then "res__2.xml"; the loop ends at
			// the first suffix whose file does not exist.
			fXmlFile = new File(filename.replace(".xml", "__" + xmlFileSuffix + ".xml"));
		} while(fXmlFile.exists());

		// Headings are inserted ahead of the rows only after every file is read, so max_rows
		// counts data rows alone.
		list.add(0, columns);

		return list;
	}

	public List<List<String>> getData() {
		
		List<List<String>> res = null;
		
		try {
			res = this.readXml(this.filename);
	
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return res;
	}

}
