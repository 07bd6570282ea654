package uk.ac.obtero.cass.lancsbox.model.load;

import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Reads tokens from XML stream events, one event per call, instead of from lines of text.
 */
public class GCTokenizerXML extends GCTokenizer{
	XMLStreamReader xin = null;
	
	public GCTokenizerXML(File file, String language, String wordSplitChars, String punctuationChars, boolean willBeTagged, boolean isSegment) {
		super(file, language, wordSplitChars, punctuationChars, willBeTagged, isSegment, true);
		
		//again need to already have set the variables
		isEncrypted = false;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTDs and external entities are not processed, and the reader does not expand entity
			// references itself.
			factory.setProperty(XMLInputFactory.IS_VALIDATING, false);
			factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xin = factory.createXMLStreamReader(new FileInputStream(in));
		} catch (Exception ex) {
			Log.error("Error opening file " + file.getName(), ex);
			try {
				if (xin != null)
					xin.close();
			} catch (XMLStreamException e) {
				Log.error("Error closing stream " + file.getName(), ex);
			}
		}
	}

	@Override
	protected String getNextToken() {
		// An event without a name still has to pass through readToken's loop, so this gives ""
		// rather than null.
		String str = "";//we need something here as this tag is just getting passed along
		try {
			// Words left over from an earlier text event come first, so the reader is not advanced
			// until the buffer is empty.
			if (buffer.size() > 0){//min 1 per loop in this case
				if (xin.hasName())
					str = xin.getLocalName();					
			}else if (xin.hasNext()){
				xin.next();//one per loop
				if (xin.hasName())
					str = xin.getLocalName();
			}else{
				fileFinished = true;
				try {
					xin.close();
				} catch (XMLStreamException ex) {
					Log.error("Error closing stream.", ex);
				}
				return null;
			}
		} catch (Exception ex) {
			//we must have a file and not finished here
			Log.error("Error reading from XML file " + in.getName(), ex);
		}

		return str;
	}

	@Override
	protected String processXML(String str, HashMap<String, String> tags){
		str = getNextStringFromXML(str, tags);
		str = processTextTags(str, tags);
		return (str != null) ? str.trim() : str;
	}
	
	protected String getNextStringFromXML(String str, HashMap<String, String> tags){
		//events without text give an empty token
		str = "";

		if (!buffer.isEmpty()){
			//words left over from a split text event
			str = buffer.get(0);//don't worry about avoiding nulls		
			buffer.remove(0);
		}else if (xin.hasText()){
			String line = "";
			try{
				line = xin.getText();
				line = StringEscapeUtils.unescapeXml(line);
				if (line == null) line = "";
			}catch(Exception ex){
				Log.error("Error reading characters from xml file: " + in.getName(), ex);
			}
			// For example, text "the cat sat" gives "the" now and leaves ["cat", "sat"] in the
			// buffer.
			String[] parts = lineSplit(line);
			int numParts = parts.length;//could be zero; if one, no need to defer the attributes
			// Deferred attributes reach a token only when the text is a single word. Any other
			// text event discards them.
			if(numParts == 1){
				useDeferredAtts(tags);
				str = xin.getText().trim();
			}else{
				clearDeferredAtts();

				//skip leading empty parts
				int first = 1;
				boolean done = false;
				for (int p = 0; (p<parts.length)&&!done; p++){
					String each = parts[p];
					if ((each != null) && !each.isEmpty())
						done = true;
					else
						first++;
				}
				
				for(int t = first; t < numParts; t++){
					String tokenCandidate = parts[t];
					if((tokenCandidate != null) && !tokenCandidate.isEmpty()){
						buffer.add(parts[t]);
					}
				}
				// This happens when the text yielded no parts, so the event gives an empty token.
				if (first>numParts)
					str = "";
				else
					str = parts[first-1];
			}
		}else if (xin.isStartElement() && (xin.getAttributeCount() > 0)){
			// Attributes are held back until the next single-word text event. Repeated names are
			// concatenated.
			int attributeCount = xin.getAttributeCount();
			for(int i = 0; i < attributeCount; i++){
				addDeferredAtt(xin.getAttributeLocalName(i), xin.getAttributeValue(i));
			}
		}
		else if (xin.isStartElement() && xin.hasName() && xin.getName().toString().equalsIgnoreCase("lb") && previousToken!=null){
			//line break element
			previousToken.setPostSpecialChars(previousToken.getPostSpecialChars() + NEWLINE);
		}
		return str;
	}
}
