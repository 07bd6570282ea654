package uk.ac.obtero.cass.lancsbox.model;

import java.io.Serializable;

/**
 * A WordList is a named list of word frequencies together with their dispersions.
 */
public class WordList implements BagOfWords, Serializable {
	FrequencyList<String> frequencies = null;
	StatList dispersions = null;
	String name = null;
	
	/**
	 * The fields are stored as given, and null is not checked.
	 */
	public WordList(String name, FrequencyList fl, StatList dispersions) {
		this.name = name;
		this.frequencies = fl;
		this.dispersions = dispersions;
	}
	
	/**
	 * @return the name of this WordList
	 */
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * The same list is returned whatever listType is asked for.
	 */
	@Override
	public FrequencyList<String> getFrequencyList(Corpus.FL listType) {
		return this.frequencies;
	}
	
	public StatList getDispersions() {
		return this.dispersions;
	}
}
