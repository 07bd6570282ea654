package uk.ac.obtero.cass.lancsbox.model.load;

import com.esotericsoftware.minlog.Log;

import fx.sunjoy.Seg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Encryption;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTermFragment;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.lang.Language;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;

public class GCTokenizer implements TokenSource{
	//constants
	public static final String NEWLINE = "\n";
	protected static final String BLACKLIST = "\uFFFD" + (char)0; 
	public static final String TEXT_TAG_CHAR = "_";
	public static final String POS = "posFromText";
	private static final String DOT = ".";
	protected static final Pattern XML_REGEX = Pattern.compile(".*?(<.*?[\\s]*(.*?)>).*?(.*?(<\\/.*?>)){0,1}.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	public static final String PRE_PUNCTUATION = "prePunc";
	public static final String POST_PUNCTUATION = "postPunc";
	public static final String USER = "__userTag__";
	
	protected boolean willBeTagged = false;//false if we expect tags, true if we are generating tags
	
	protected File in = null;
	protected String wordSplitChars = null;
	protected String punctuationChars = null;
	
	//stateful things
	protected Scanner sin = null;
	protected ArrayList<String> buffer = new ArrayList<String>();
	protected boolean fileFinished = false;
	protected Token previousToken = null;
	protected int count = 0;
	private boolean insideTag = false;//a markup element was opened in an earlier token and not yet closed
	
	//segmentation
	private Seg segmenter = null;
	private boolean isSegment = false;

	//abbreviations
	private Set<String> abbreviations = null;
	private ArrayList<SearchTermFragment> abbreviationsRegex = null;

	//language settings for abbreviations and clitics
	private Language lang = null;
	
	//deferred attributes are bunched together until the next token that can carry them is read
	protected HashMap<String, String> deferredAttributes = new HashMap<String, String>();
	
	public static final String TEXT_EXTENSION = ".txt";

	//RTL - let's have a marker for this
	protected boolean rightToLeft = false;
	
	//encrypted flag
	protected boolean isEncrypted = false;
	
	public GCTokenizer(File file, String language, String wordSplitChars, String punctuationChars, boolean willBeTagged, boolean isSegment, boolean rightToLeft){
		this(file, language, wordSplitChars, punctuationChars, willBeTagged, isSegment, false, rightToLeft);
	}
	
	public GCTokenizer(File file, String language, String wordSplitChars, String punctuationChars, boolean willBeTagged, boolean isSegment, boolean skipReaderCreation, boolean rightToLeft){
		this.in = file;
		this.wordSplitChars = wordSplitChars;
		this.punctuationChars = punctuationChars;
		this.willBeTagged = willBeTagged;
		this.rightToLeft = rightToLeft;
		
		//allow subclasses to sort out their own reader
		if (!skipReaderCreation){
			//check the file extension for the encrypted format
			if(file.getName().toLowerCase().endsWith(".enc")){
				isEncrypted = true;
			}
			sin = FileIO.openTika(file, true);			
			if (sin==null){
				//not really ok here
				Log.error("Error reading tokens from file " + in.getName());
				return;		
			}
		}

		this.isSegment = isSegment;
		if (isSegment){
			segmenter = new Seg();
			segmenter.useDefaultDict();
		}
		
		//get the abbreviations
		abbreviations = new LinkedHashSet<String>();
		abbreviationsRegex = new ArrayList<SearchTermFragment>();
		for (String abbrev:(lang = Languages.getLanguage(language)).getAbbreviations()){
			if (SearchTerm.isRegex(abbrev)){
				SearchTermFragment frag = new SearchTermFragment();
				frag.compile(abbrev);
				abbreviationsRegex.add(frag);
			}else{
				abbreviations.add(abbrev);
			}
		}
	}

	@Override
	public void close() {
		FileIO.close(sin);
	}	
	
	public boolean isFileEncrypted(){
		return isEncrypted;
	}
	
	@Override
	public Token readToken() throws IOException{
		HashMap<String, String> tags = null;
		
		String str = null;
		do{
			tags = new HashMap<String, String>();
			str = getNextToken();//one per loop
			
			str = processXML(str, tags);

			//segment into words
			if(isSegment && str != null){
				str = segment(str);//puts the remaining words into the buffer
			}
			
			//check for _ pos tag
			str = processTextTags(str, tags);
			
			//split off surrounding punctuation
			str = processPunctuation(str, tags);
			
			
		}while(((str == null) || (str.trim().isEmpty())) && !fileFinished);//!fileFinished stops an endless loop if there's something unknown in the file
		//file finished returned null, or the string is empty, but not before the file is finished?
		if ((str == null) || (str.trim().isEmpty())){
			if (fileFinished){
				return null;
			}
		}
		
		//must have a token		
		Token token = buildToken(str, tags);
		previousToken = token;
		count++;
		if(token == null)
			Log.debug("debug null error");
		return token;
	}
	
	protected String getNextToken(){
		if (buffer.isEmpty()){
			//look to see if there is anything in the line
			fillBuffer();
		}
		if (buffer.isEmpty()){
				try {
					fileFinished = true;
				} catch (Exception e) {
					Log.error("Error closing the file (" + in.getName() + ") during tokenization", e);
				}
	 			return null;
 			}else{
			String str = buffer.get(0);//don't worry about avoiding nulls		
			buffer.remove(0);
			return str;
		}
	}

	protected String segment(String str) {
		String next = null;
		boolean first = true;
		List<String> parts = segmenter.cut(str);
		for(int i = parts.size()-1; i >=0; i--){
			String token = parts.get(i);
			if(first){
				first = false;
				next = token;
			}else{
				buffer.add(parts.size() - 2 - i, token);
			}
		}
		return next;
	}
	
	protected void fillBuffer(){
		buffer.clear();
		String rawLine = getLine();
		if (rawLine != null){
			String[] wordCandidates = lineSplit(rawLine);
			int start = 0;
			int end = wordCandidates.length;
			int lastIndex = (wordCandidates.length - 1);
			int step = 1;
			if(rightToLeft){
				start = lastIndex;
				end = -1;
				lastIndex = 0;
				step = -1;
			}			
			for(int i = start; i != end; i+=step){
				if(wordCandidates[i].length() > 0){//don't worry about avoiding nulls
					if(i == lastIndex){
						buffer.add(wordCandidates[i] + NEWLINE);
					}else{
						buffer.add(wordCandidates[i]);
					}
				}
			}
		}
	}

	protected String getLine(){
	 	try {
	 		String rawLine = readLineFromFile();
	 		if(isEncrypted){
	 			rawLine = Encryption.decrypt(rawLine);
	 		}
	 		
			do{
				if((rawLine == null) || rawLine.trim().isEmpty()){
					//an empty line is recorded as a newline on the previous token
					if(previousToken != null){
						previousToken.setPostSpecialChars(previousToken.getPostSpecialChars() + NEWLINE);
					}else{
						//deferred, but need a line
						addDeferredAtt(PRE_PUNCTUATION, NEWLINE);
					}
				}else{
					break;
				}
				rawLine = readLineFromFile();
			}while (rawLine!= null);
			return rawLine;//null if finished
		} catch (Exception ex) {
			Log.error("Error reading tokens from the file " + in.getName(), ex);
			return null;
		}
	}
	
	protected String readLineFromFile() throws IOException{
		  String rawLine = null;
 		if (sin.hasNextLine())
 			rawLine = sin.nextLine();
 		
		//strip blacklisted characters
		if(rawLine != null&&!rawLine.isEmpty()){
			rawLine = rawLine.replaceAll("[" + BLACKLIST + "]", "");
		}
		return rawLine;
	}

	protected String[] lineSplit(String line) {
		ArrayList<String> potentialTokens = new ArrayList<String>();
		String regex = "[" + wordSplitChars + "\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]";//split chars plus control characters
		String[] parts = line.split(regex);
		for(String part:parts){
			if((part != null) && !part.isEmpty())
				potentialTokens.add(part);
		}
		String[] result = new String[0];
		return potentialTokens.toArray(result);
	}

	protected String processTextTags(String str, HashMap<String, String> tags) {
		if ((str==null) || str.trim().isEmpty())
			return null;
		
		if (str.contains(TEXT_TAG_CHAR)){
			String pre = "";
			String post = "";
			if(GUIUtils.isPunctuated(str, punctuationChars, wordSplitChars)){
				String[] parts = GUIUtils.splitPunctuation(str, punctuationChars, wordSplitChars);
				str = parts[0];
				pre = parts[1];
				post = parts[2];
			}
			String[] parts = str.split(TEXT_TAG_CHAR);
			str = null;
			for (String each: parts){
				if (str==null){
					str = pre + each + post;
				}else if(willBeTagged){
					tags.put(POS, each);
				}else{
					tags.put(USER, each);
				}
			}
		}
		return str;
	}

	protected String processXML(String str, HashMap<String, String> tags) {
		if ((str==null) || str.trim().isEmpty())
			return null;
		
		if (insideTag){
			//the rest of an element that began in an earlier token
			int close = str.indexOf('>');
			if (close < 0){
				insideTag = !str.endsWith(NEWLINE);//an unclosed element ends with its line
				return null;
			}
			insideTag = false;
			str = str.substring(close + 1);
		}
		
		if (str.contains("<") || str.contains(">")){//booleans are normally faster
			//matches all tags, do not care about what they contain for now, just wipe as no support for it
			str = str.replaceAll("<.*?>", "");
			if (!str.endsWith(NEWLINE) && str.matches("(?s).*<[/!?]?\\p{L}[^>]*")){
				//an element that continues into the following tokens
				insideTag = true;
				str = str.substring(0, str.lastIndexOf('<'));
			}
			str = str.trim();
		}
		return str;
	}

	protected String processPunctuation(String str, HashMap<String, String> tags) {
		if ((str==null) || str.trim().isEmpty())
			return null;
		
		if(GUIUtils.isPunctuated(str, punctuationChars, wordSplitChars)){
			if(GUIUtils.isPunctuation(str, punctuationChars, wordSplitChars)){
				if(previousToken == null){
					//no previous token yet, so keep it for the next one
					addDeferredAtt(PRE_PUNCTUATION, str);
				}else{
					previousToken.setPostSpecialChars(previousToken.getPostSpecialChars() + str);
				}
				return null;
			}else{
				//a trailing dot is not post punctuation in the case of abbreviations
				if (!str.matches(lang.getCliticIdentifier())){//clitic forms are kept together here
					//split punc
					String[] parts = GUIUtils.splitPunctuation(str, punctuationChars, wordSplitChars);

					if (hasDeferredAtts()){
						useDeferredAtts(tags);//stored for this one
						clearDeferredAtts();
					}
					
					addTag(tags, PRE_PUNCTUATION, parts[1]);
				
					String raw = GUIUtils.removePunctuation(str, punctuationChars, wordSplitChars);

					//need to check the full string with the dot, not just the dot
					boolean hasDot = parts[2].contains(DOT);
					boolean isAbbrev = isAbbreviation(raw + DOT);
					if (hasDot && isAbbrev){
						parts[2] = parts[2].replaceFirst(Pattern.quote(DOT), "");
							if (!parts[2].isEmpty())
							tags.put(POST_PUNCTUATION, parts[2]);
						str = raw + DOT;
					}
					else{
						tags.put(POST_PUNCTUATION, parts[2]);
						str = raw;
					}
				}

				if (willBeTagged){//when we are tagging a file, split clitics here for the tagger
					if (str.matches(lang.getCliticIdentifier())){//only the first part keeps the tags
						String[] parts = str.split(lang.getCliticSplitter());
						str = null;
						for (String part: parts){
							if ((part!=null) && !part.trim().isEmpty()){
								if (str == null){
									str = part.trim();
								}else{
									buffer.add(0, part.trim());
								}
							}
						}
					}
				}
			}
		}
		
		return str;
	}

	/**
	 * Check if the String is an abbrevation
	 * @param str
	 * @return
	 */
	private boolean isAbbreviation(String str){
		if ((abbreviations==null)&&(abbreviationsRegex==null)){
			return false;
		}
		if (abbreviations.isEmpty()&&abbreviationsRegex.isEmpty()){
			return false;
		}
		
		boolean isBasicAbbreviation = abbreviations.contains(str);
		if (isBasicAbbreviation){
			return true;
		}
			
		for (SearchTermFragment abbreviation:abbreviationsRegex){
			if(abbreviation.matches(str)){
				return true;
			}
		}
			
		return false;
	}
	
	
	protected Token buildToken(String str, HashMap<String, String> tags) {
		Token token = new Token(in, str, str.toLowerCase(), count, -1, -1);//all unlocated as yet
		String customTag = "";
		for (String key : tags.keySet()){
			if (key.equals(POS))
					token.setPos(tags.get(key));
			else if (key.equals(PRE_PUNCTUATION))
				token.setPreSpecialChars(tags.get(key));
			else if (key.equals(POST_PUNCTUATION))
				token.setPostSpecialChars(tags.get(key));
			else
				if (!customTag.isEmpty())
					customTag  = customTag  + "|" + tags.get(key);
				else
					customTag = tags.get(key);
		}
		token.setCustomTags(customTag);
		
		return token;
	}

	protected void useDeferredAtts(HashMap<String, String> tags) {
		tags.putAll(deferredAttributes);
		deferredAttributes.clear();
	}

	protected void addDeferredAtt(String key, String value) {
		//non POS pre punc and post punct stored as type
		addTag(deferredAttributes, key, value);
	}

	protected void addTag(HashMap<String, String> tags, String key, String value){
		String existing = null;
		if (tags.containsKey(key)) existing = tags.get(key);
		String finalValue = (existing==null) ? value : existing + value;
		tags.put(key, finalValue);
	}
	
	protected void clearDeferredAtts() {
		deferredAttributes.clear();
	}

	protected boolean hasDeferredAtts() {
		return deferredAttributes.size() > 0;
	}
}
