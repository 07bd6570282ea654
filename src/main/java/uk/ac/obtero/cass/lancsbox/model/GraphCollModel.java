/*
 * Holds the application state: loaded corpora and word lists keyed by name, the active corpus,
 * groups of statistic modules, and per-group script files. Every change to corpora, word lists or
 * statistics calls notifySubscribers so listeners can refresh. Changing the active corpus
 * separately sends activeCorpusChanged. Adding the first corpus makes it active, and removing or
 * unloading the active one promotes another loaded corpus or clears it. The model also forwards
 * log lines from statistic modules to whatever logger is set.
 */
package uk.ac.obtero.cass.lancsbox.model;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.load.CorpusLoader;
import uk.ac.obtero.cass.lancsbox.model.database.Database;
import uk.ac.obtero.cass.lancsbox.model.database.Factory;
import uk.ac.obtero.cass.lancsbox.model.log.ModelLogListener;
import uk.ac.obtero.cass.lancsbox.model.log.StdoutModelLogger;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 *
 * Represents the state of the application.
 *
 * 
 */
public class GraphCollModel implements ModelLogListener {
	/**
	 * The active corpus. Holds a hash table of tokens in their original order, along with their different levels of POS tags and lemmas.
	 */
	private Corpus corpus = null;
	
	/**
	 * Keyed by each corpus's name, so a corpus added under an existing name replaces the old one.
	 */
	private Map<String, Corpus> corpora = new HashMap<String, Corpus>();
	
	/**
	 * Shares its name space with corpora in isLoaded, removeCorpus and unloadCorpus.
	 */
	private Map<String, WordList> wordLists = new HashMap<String, WordList>();

	/**
	 *  Stores the active statistics within each group.
	 */
	private Map<String, SortedSet<GroovyComparisonShim>> stats = new LinkedHashMap<String, SortedSet<GroovyComparisonShim>>();
		
	/**
	 * Stores all objects interested in listening for update events.
	 * Automatically checked for duplicates.
	 */
	private Set<ModelUpdateListener> subscribers = new HashSet<ModelUpdateListener>();
	
	/**
	 * A logger for recording messages back to the GUI
	 */
	private ModelLogListener logger = new StdoutModelLogger();
	
	/**
	 * Script files per group prefix, searched in insertion order by getHeader and getLoop.
	 */
	private Map<String, File> headers = new LinkedHashMap<String, File>();
	private Map<String, File> loops = new LinkedHashMap<String, File>();
	
	/**
	 * 
	 * @param logger Log interface to write model output to.
	 */
	public void setLogger(ModelLogListener logger) {
		this.logger = logger;
	}
	
	@Override
	public void writeln(String s) {
		// Statistic modules are given this model as their output logger, so their lines reach the
		// logger set here.
		this.logger.writeln(s);
		
	}
	/**
	 * Attempt to add a stat module that the GUI provides.
	 * Can be used to reintialise stats with defaults if removed
	 * @param set The name of this grouping of stats
	 * @param stat The stat module itself
	 * @return Whether or not the stat was added successfully
	 */
	public boolean addStatistic(String set, GroovyComparisonShim stat) {
		// A TreeSet keeps each group sorted by the modules' natural ordering and rejects a module
		// that compares equal to one already present; a rejected add notifies no one.
		if (this.stats.containsKey(set) == false || this.stats.get(set) == null) {
			stats.put(set, new TreeSet<GroovyComparisonShim>());
		}
		
		// The logger is attached even when the add is then rejected.
		stat.setOutputLogger(this);
		boolean success = stats.get(set).add(stat);
		if (success) {
			notifySubscribers();
		}
		
		return success;
	}
	
	/**
	 * Null files are skipped, so an earlier file for the same group stays in place.
	 */
	public void addOuterScripts(String set, File header, File loop) {
		if (header != null) {
			this.headers.put(set, header);
		}
		
		if (loop != null) {
			this.loops.put(set, loop);
		}
	}
	
	/**
	 * Each stored prefix has its underscores turned into slashes and is matched as a substring of
	 * the group name, and the first hit in insertion order wins. For example, prefix "coll_mi"
	 * becomes "coll/mi" and matches group "stats/coll/mi". With no hit, the default header file is
	 * returned.
	 */
	public File getHeader(String set) {
		for (String prefix : this.headers.keySet()) {
			String setName = prefix.replaceAll("_", "/");
			System.out.println("Checking against " + setName);
			
			if (set.contains(setName)) {
				return this.headers.get(prefix);
			}
		}
		
		return ObteroBox.GROOVY_SOURCE_SCRIPT_HEADER_FILE;
	}
	
	/**
	 * Uses the same prefix matching as getHeader, but against the loop scripts, with the default
	 * loop file as the fallback.
	 */
	public File getLoop(String set) {
		for (String prefix : this.loops.keySet()) {
			String setName = prefix.replaceAll("_", "/");
			
			if (set.contains(setName)) {
				return this.loops.get(prefix);
			}
		}
		
		return ObteroBox.GROOVY_SOURCE_LOOP_FILE;
	}
	
	/**
	 * GUIs may wish to dynamically control the statistics they provide
	 * This provides a way of removing statistics
	 * @param set The name of the grouping of stats
	 * @param stat The Collocation Statistic to remove
	 * @return Whether or not the stat was successfully removed from the list
	 */
	public boolean removeStatistic(String set, GroovyComparisonShim stat) {
		// Expects the group to have been created by addStatistic; listeners hear only of actual
		// removals.
		boolean success = stats.get(set).remove(stat);
		if (success) {
			notifySubscribers();
		}
		return success;
	}
	
	/**
	 * Get the active statistics
	 * @param set The name of the grouping of stats
	 * @return The statistics in the provided grouping
	 */
	public Set<GroovyComparisonShim> getStats(String set) {
		return stats.get(set);
	}

	public Set<String> getStatDirs() {
		return stats.keySet();
	}
	
	/**
	 * Returns the first module in the group's sort order, or null when the group is empty; the
	 * group must already exist.
	 */
	public GroovyComparisonShim getDefaultStat(String set) {
		Set<GroovyComparisonShim> stats = this.getStats(set);

		if (stats.isEmpty() == false) {
			return stats.iterator().next();
		}

		return null;
	}
	
	/**
	 * Adds an object to this process which will call the update handler
	 * when the model changes in some way.
	 * @param listener An object implementing the ModelUpdateListener interface
	 * @return Whether or not the adding was successful (eg. whether or not the listener already existed)
	 */
	public boolean addUpdateListener(ModelUpdateListener listener) {
		return this.subscribers.add(listener);
	}
	
	/**
	 * Removes a listener from the current list
	 * @param listener
	 * @return Whether or not the removing was successful (eg. whether or not the listener existed in the set to begin with)
	 */
	public boolean removeUpdateListener(ModelUpdateListener listener) {
		return this.subscribers.remove(listener);
	}
	
	/**
	 * Notify all subscribers that a change was made
	 */
	private void notifySubscribers() {
		// Listeners are called in HashSet iteration order, which is unspecified.
		Iterator<ModelUpdateListener> iter = this.subscribers.iterator();
		while (iter.hasNext()) {
			iter.next().modelUpdated();
		}
	}
	
	private void notifySubscribersActiveCorpus() {
		Iterator<ModelUpdateListener> iter = this.subscribers.iterator();
		while (iter.hasNext()) {
			iter.next().activeCorpusChanged(this.corpus);
		}
	}
	
	public boolean isLoaded(String corpusName) {
		boolean found = corpora.containsKey(corpusName);
		boolean foundWL = wordLists.containsKey(corpusName);
		
		return found || foundWL;
	}
	
	/**
	 * Adds the Corpus object for reference
	 * @param c The Corpus to add to the model
	 * @return Whether or not the add was successful
	 */
	public boolean addCorpus(Corpus c) {
		if (c == null) {
			return false;
		}
		
		corpora.put(c.getName(), c);
		boolean success = corpora.containsKey(c.getName());
		
		if (success) {
			notifySubscribers();
			
			// The first corpus added becomes active; later additions leave the active corpus as it
			// is.
			if (this.getCorpus() == null) {
				this.setActiveCorpus(c);
			}
		}
		
		return success;
	}
	
	/**
	 * Removes the provided corpus name from the list of memory -loaded corpora
	 * @param corpusName The name of the corpus to remove from the list
	 * @return Whether or not the remove was successful
	 */
	public boolean removeCorpus(String corpusName) {
		// Unlike unloadCorpus, this also deletes stored data. It deletes through the corpus if it
		// is loaded, and otherwise through the database found by name, which covers corpora that
		// were persisted but not loaded.
		Corpus c = getCorpus(corpusName);
		
		if (c == null) {
			Database db = Factory.getDatabase(corpusName);
			if (db != null) {
				db.delete();
			}
		} else {
			c.delete();
		}
		
		boolean success = false;
		
		// Names not held as corpora are treated as word lists, and removing an absent word list
		// still counts as success.
		if (corpora.containsKey(corpusName)) {
			corpora.remove(corpusName); /* Removes the key from the map */
			success = !corpora.containsKey(corpusName); /* We succeeded if the corpus no longer exists */
		} else {
			wordLists.remove(corpusName); /* Removes the key from the map */
			success = !wordLists.containsKey(corpusName); /* We succeeded if the word list no longer exists */
		}
		
		if (success) {
			notifySubscribers();
			
			// When the removed corpus was active, another loaded corpus, taken in HashMap order,
			// becomes active, or none if no corpora remain.
			if (c != null && this.getCorpus().equals(c)) {
				if (corpora.size() > 0) {
					this.setActiveCorpus(corpora.values().iterator().next());
				} else {
					this.setActiveCorpus(null);
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Returns the currently set "active" corpus - namely, the one currently selected in the GUI.
	 * Some functions need to query this object and so it must be made available
	 * @return The currently active Corpus
	 */
	public Corpus getCorpus() {
		return this.corpus;
	}
	
	/**
	 * Assigns which Corpus object is the "active" corpus - usually that which is selected in the GUI
	 * @param c The Corpus for the GUI to state is the active corpus
	 */
	public void setActiveCorpus(Corpus c) {
		// Fires activeCorpusChanged even when c is already the active corpus or is null.
		this.corpus = c;
		notifySubscribersActiveCorpus();
	}
	
	/**
	 * Get the Corpus representing the provided name
	 * @param name
	 * @return The Corpus with the provided name, or null if not found
	 */
	public Corpus getCorpus(String name) {
		for (Corpus c : this.getCorpora()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		
		return null;
	}
	
	/**
	 * Get a collection of all corpora available
	 * @return the corpora
	 */
	public Collection<Corpus> getCorpora() {
		return this.corpora.values();
	}
	
	public Collection<String> getCorporaNames() {
		return this.corpora.keySet();
	}
	
	/**
	 * Union of the names of persisted corpora and of loaded corpora and word lists; the set
	 * collapses any name that appears more than once.
	 */
	public HashSet<String> getAllUsedNames() {
		HashSet<String> names = new HashSet<String>();
		names.addAll(CorpusLoader.getPersistedCorporaNames());
		names.addAll(getCorporaNames());
		names.addAll(getWordListNames());
		
		return names;
	}
	
	public WordList getWordList(String name) {
		return this.wordLists.get(name);
	}
	
	public Collection<WordList> getWordLists() {
		return this.wordLists.values();
	}
	
	public Collection<String> getWordListNames() {
		return this.wordLists.keySet();
	}
	
	public void addWordList(String name, WordList list) {
		// Replaces any word list of the same name and always notifies listeners.
		this.wordLists.put(name, list);
		notifySubscribers();
	}
	
	/**
	 * Drops the name from the in-memory maps without deleting stored data. Success is false when
	 * the name is in neither map, and if it is in both, both entries go. The active corpus is then
	 * reassigned in the same way as in removeCorpus.
	 */
	public boolean unloadCorpus(String corpusName) {
		Corpus c = this.getCorpus(corpusName);
		
		boolean success = false;
		
		if (this.wordLists.containsKey(corpusName)) {
			this.wordLists.remove(corpusName);
			success = !this.wordLists.containsKey(corpusName);
		}
		
		if (this.corpora.containsKey(corpusName)) {
			this.corpora.remove(corpusName);
			success = !corpora.containsKey(corpusName);
		}
		
		if (success) {
			notifySubscribers();
			
			if (c != null && this.getCorpus().equals(c)) {
				if (corpora.size() > 0) {
					this.setActiveCorpus(corpora.values().iterator().next());
				} else {
					this.setActiveCorpus(null);
				}
			}			
		}
		
		return success;
	}
}
