/*
 * Saves and loads one WordList per name through FileIO.serialize and FileIO.deserialize. The file
 * is name plus ".wl", inside the folder Database.getDatabasePath gives for that name. saveWordList
 * makes sure the folder exists before writing, and loadWordList casts whatever deserialize returns
 * to WordList.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.WordList;

public class WLDatabase {

	public static final String EXTENSION = ".wl";
	private String name = null;
	private String dbPath = null;

	public WLDatabase(String name) {
		this.name = name;
		dbPath = Database.getDatabasePath( name );
	}

	public WordList loadWordList() {
		String path = getWordListPath(name);
		WordList loaded = (WordList) FileIO.deserialize(path);
		return loaded;    
	}

	public void saveWordList(WordList wordlist) {
		String path = getWordListPath(name);
		FileIO.ensureDirectoryExists(dbPath);
		FileIO.serialize(path, wordlist);		
	}

	public static String getWordListPath(String wlName) {
		String path = Database.getDatabasePath(wlName) + ObteroBox.SEP + wlName + EXTENSION;
		return path;
	}


}
