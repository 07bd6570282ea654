/*
 * Wraps the n-gram frequency list of one corpus file as a named WordList, passing null in place of
 * the dispersion list.
 */
package uk.ac.obtero.cass.lancsbox.model.ngram;

import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.WordList;

/**
 * The n-gram types of one corpus file, standing in for that file. It is a WordList without
 * dispersions.
 */
public class NgramShard extends WordList {

	public NgramShard(String name, FrequencyList<String> types) {
		super(name, types, null);
	}
}
