/*
 * Lets a named corpus supply type, lemma or POS frequency lists.
 */
package uk.ac.obtero.cass.lancsbox.model;

public interface BagOfWords {

	public String getName();

	public FrequencyList<String> getFrequencyList(Corpus.FL ft);

}
