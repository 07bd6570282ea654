/*
 * Persists a corpus in a MapDB file store in the corpus's database folder, with frequency lists
 * serialized as separate files in a Frequencies subfolder. The constructor creates or opens four
 * named hash maps: tokens keyed by position, per-file rows, string settings and POS categories. A
 * corpus is built by calling addTokens and saveCorpusFile for each file and then saveSettings.
 * loadExistingCorpus reads the rows back in key order, reloads each file's three frequency lists
 * under the same name suffixes and rebuilds the Corpus from the settings. Map writes become
 * durable at a commit, which addTokens, saveSettings and close perform.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;

public class MapDBDatabase extends Database {

	private static final String TRUE = "true";
	// File system
	String frequencyListPath = null;
	
	// DB
	private static final String DATA = "data";
	private static final String SETTINGS = "settings";
	private static final String FILES = "files";
	private static final String CATEGORIES = "categories";
	
	// Settings
	private static final String S_NAME = "NAME";
	private static final String S_SPLIT_CHARS = "WORDSPLITCHARS";
	private static final String S_PUNC_CHARS = "PUNCTUATIONCHARS";
	private static final String S_STOP_PUNC = "STOPPUNCTUATION";
	private static final String S_HAS_HEADWORD = "LEMMAHASHEADWORD";
	private static final String S_HAS_POS = "LEMMAHASPOS";
	private static final String S_TREE_TAGGED = "ISTREETAGGED";
	private static final String S_USER_TAGGED = "ISUSERTAGGED";
	private static final String S_RESTRICTED_ACCESS = "ISRESTRICTEDACCESS";
	private static final String S_LANG = "LANGUAGE";
	private static final String S_FORMAT = "FORMAT";
	
	private DB database = null;
	private ConcurrentMap<Integer, Token> data = null; 
	private ConcurrentMap<Integer, CorpusFilesRow> files = null;
	private ConcurrentMap<String, String> settings = null;
	private ConcurrentMap<String, String> categories = null;
	
	public MapDBDatabase(String name) {
		super(name);
		
        // Memory-mapped file access is enabled only when the JVM reports a 64-bit data model;
        // otherwise the store uses plain file access.
        boolean is64Bit = (System.getProperty("sun.arch.data.model").equals("64"));
        
        // Internal Database
        String databaseFolder = Database.getDatabasePath(name);
        FileIO.ensureDirectoryExists(databaseFolder);
        
        frequencyListPath = databaseFolder + ObteroBox.SEP + "Frequencies";
        FileIO.ensureDirectoryExists(frequencyListPath);
        
        String databaseFilePath = databaseFolder + ObteroBox.SEP + name + ".db";
        File databaseFile = new File(databaseFilePath);
        
        if(is64Bit) {
	        this.database = DBMaker.fileDB(databaseFile)
	            .fileMmapEnable()
	            .closeOnJvmShutdown()
	            .make();
        }
        else {
	        this.database = DBMaker.fileDB(databaseFile)
	            .closeOnJvmShutdown()
	            .make();
        }
        this.database.defaultSerializerRegisterClass(Token.class);
        // createOrOpen reuses maps of the same names when the .db file already exists, so
        // reopening a corpus sees its earlier contents; token and row values are stored with Java
        // serialization.
        this.data = this.database.hashMap(DATA, Serializer.INTEGER, Serializer.JAVA).createOrOpen();
        this.files = this.database.hashMap(FILES, Serializer.INTEGER, Serializer.JAVA).createOrOpen();
        this.settings = this.database.hashMap(SETTINGS, Serializer.STRING, Serializer.STRING).createOrOpen();
        this.categories = this.database.hashMap(CATEGORIES, Serializer.STRING, Serializer.STRING).createOrOpen();
	}
	
	/**
	 * Requires that saveSettings has run on this store, because each boolean setting is read with
	 * get(...).equals and a missing key throws NullPointerException. If the listener is not null,
	 * it is advanced once per file row.
	 */
	public Corpus loadExistingCorpus(ProgressListener listener) {
		// Load File and Frequency Lists
		boolean taggerUsed = this.settings.get(S_TREE_TAGGED).equals(TRUE);

		ArrayList<CorpusFile> cFiles = new ArrayList<>();
		// Rows are keyed 0..n-1 in the order saved; the map's own order is not that order.
		for(CorpusFilesRow row: new java.util.TreeMap<>(this.files).values()) {
			// Get the info from the MapDB row, create Range and load the relevant frequency lists.
			String filename = row.getName();
			Range range = new Range(row.getFirstIndex(), row.getLastIndex());
			boolean isXml = row.getIsXml();
			
			FrequencyList<String> fl = this.loadFrequencyList(filename);
			// The _lemma and _POS suffixes must match those saveCorpusFile writes, or the lists
			// are looked up at paths that were never written.
			FrequencyList<String> lemmaFl = this.loadFrequencyList(filename + "_lemma");
			FrequencyList<String> posFl = this.loadFrequencyList(filename + "_POS");
			
			// Create corpus file and add to the list
			CorpusFile file = new CorpusFile(filename, fl, lemmaFl, posFl, range, taggerUsed);
			file.setIsXml(isXml);
			file.setIsUserTagged(row.getIsUserTagged());
			cFiles.add(file);
			
			if(listener != null) {
				listener.incrementProgress();
			}
			
		}
		
		// Copying into a HashMap gives the corpus an in-memory map, so later changes to it do not
		// write through to the store.
		HashMap<String, String> cats = new HashMap<>();
		cats.putAll(this.categories);
    
		Corpus corpus = new Corpus(name, cFiles);
	    corpus.setIsLemmaHasHeadword(this.settings.get(S_HAS_HEADWORD).equals(TRUE));
	    corpus.setIsLemmaHasPos(this.settings.get(S_HAS_POS).equals(TRUE));
	    corpus.setDatabase(this);
	    corpus.setPunctuationChars(this.settings.get(S_PUNC_CHARS));
	    corpus.setStopPunc(this.settings.get(S_STOP_PUNC));
	    corpus.setWordSplitChars(this.settings.get(S_SPLIT_CHARS));
	    corpus.setIsTreeTagged(taggerUsed);
	    corpus.setIsUserTagged(this.settings.get(S_USER_TAGGED).equals(TRUE));
	    corpus.setLanguage(this.settings.get(S_LANG));
	    corpus.setPosCategories(cats);
	    corpus.setIsRestrictedAccess(this.settings.get(S_RESTRICTED_ACCESS).equals(TRUE));
		
	    return corpus;
	}
	
	/**
	 * Booleans are stored as Boolean.toString strings, which loadExistingCorpus compares with
	 * "true". Categories are merged with putAll, so stored keys absent from the new map remain.
	 * The final commit also makes earlier uncommitted rows and tokens durable.
	 */
	public void saveSettings(Corpus corpus) {
		this.settings.put(S_FORMAT, corpus.getFormat());
		this.settings.put(S_HAS_HEADWORD, Boolean.toString(corpus.isLemmaHasHeadword()));
		this.settings.put(S_HAS_POS, Boolean.toString(corpus.isLemmaHasPos()));
		this.settings.put(S_LANG, corpus.getLanguage());
		this.settings.put(S_NAME, corpus.getName());
		this.settings.put(S_PUNC_CHARS, corpus.getPunctuationChars());
		this.settings.put(S_STOP_PUNC, corpus.getStopPunc());
		this.settings.put(S_SPLIT_CHARS, corpus.getWordSplitChars());
		this.settings.put(S_TREE_TAGGED, Boolean.toString(corpus.isTreeTagged()));
		this.settings.put(S_USER_TAGGED, Boolean.toString(corpus.isUserTagged()));
		this.settings.put(S_RESTRICTED_ACCESS, Boolean.toString(corpus.isRestrictedAccess()));
		
		Map<String, String> cats = corpus.getPosCategories();
		this.categories.putAll(cats);
		
		this.database.commit();
	}
	
	/**
	 * Frequency list files sit side by side in the Frequencies folder, named after the corpus file
	 * plus an optional suffix. The cast assumes that the deserialized object is a FrequencyList.
	 */
	public FrequencyList<String> loadFrequencyList(String filename) {
		String path = this.frequencyListPath + ObteroBox.SEP + filename;
		
		return (FrequencyList<String>)FileIO.deserialize(path);
	}
	
	public void saveFrequencyList(String filename, FrequencyList<String> freqList) {
		String path = this.frequencyListPath + ObteroBox.SEP + filename;
		
		FileIO.serialize(path, freqList);
	}
	
	public void delete() {
    	// The store is committed and closed before deleteGeneric(name) runs for this corpus name.
    	this.close();
    	deleteGeneric(name);
	}
	
	/**
	 * Does not commit; the row becomes durable at the next commit in saveSettings, addTokens or
	 * close.
	 */
	public void saveCorpusFile(CorpusFile file) {
		CorpusFilesRow cf = new CorpusFilesRow(file.getName(), file.getFirstIndex(), file.getLastIndex(), file.isXml(), file.isUserTagged());
		// The key is the current row count, so rows saved one after another get keys 0, 1, 2 in
		// saving order, which loadExistingCorpus restores by sorting on the key. Two files with
		// the same name share frequency list paths, so the later save replaces the earlier lists.
		this.files.put(this.files.size(), cf);
		
		this.saveFrequencyList(file.getName(), file.getFrequencyList(Corpus.FL.TOKEN));
		this.saveFrequencyList(file.getName() + "_lemma", file.getFrequencyList(Corpus.FL.LEMMA));
		this.saveFrequencyList(file.getName() + "_POS", file.getFrequencyList(Corpus.FL.POS));
	}

	// Token Storage
	
		public int addToken(Token token) {
	        // The new token's key is the current count, and its links point to the neighbouring
	        // keys. For example, on an empty map the token is stored at 0 with prev -1 and next 1,
	        // and the method returns 1. Unlike addTokens, it does not commit.
	        int pos = this.data.size();

	        int last = pos - 1;
	        int next = pos + 1;

	        token.setNext(next);
	        token.setPrev(last);

	        this.data.put(pos, token);

	        return this.data.size();
		}

	    public Range addTokens(ArrayList<Token> tokens) {
	        // Keys start one past the current count. For example, with 10 tokens under keys 1 to
	        // 10, adding 3 stores them at 11, 12 and 13 with prev 10 to 12 and next 12 to 14. It
	        // returns Range(11, 13) because the size is then 13. The last token's next points one
	        // past the end. An empty list gives a range whose end is one less than its start.
	        int start = this.data.size() + 1;
	        int pos = start;

	        for(Token each: tokens) {
	            int last = pos - 1;
	            int next = pos + 1;

	            each.setNext(next);
	            each.setPrev(last);

	            this.data.put(pos, each);

	            pos++;
	        }

	        int end = this.data.size();
	        this.database.commit();
			return new Range(start, end);
		}

		public Token[] getTokens(Range range) {
			Token[] tokens = new Token[range.getLength()];
	        int count = 0;

	        // Reads keys from start to end inclusive into the array in order; an absent key leaves
	        // null in that slot.
	        for(int pos = range.getStart(); pos <= range.getEnd(); pos++) {
	            tokens[count] = this.data.get(pos);
	            count++;
	        }

			return tokens;
		}

		public void close() {
	        // Committing before closing keeps pending writes from saveCorpusFile and addToken.
	        this.database.commit();
	        this.database.close();
		}
	
}
