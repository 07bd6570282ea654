package uk.ac.obtero.cass.lancsbox.model.SDM;

import uk.ac.obtero.cass.lancsbox.model.Corpus;

public class POSSearchTermFragment extends SearchTermFragment{
	/**
	 * POS implementation which optionally swaps to using grouped POS tags
	 * @param data the incoming data to compare with pattern
	 * @param c the current corpus so we can generate the groupPOS if required
	 * @param usePOSGroups true if grouping should be used
	 * @return true if match is found
	 */
	public boolean matches(String data, Corpus c, boolean usePOSGroups) {
		// When grouping, the tag is swapped for the corpus's grouped form first, so the pattern
		// must be written against grouped tags.
		if(usePOSGroups) {
			data = c.getGroupedPOS(data);
		}
		return matches(data);
	}
}
