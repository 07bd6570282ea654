/*
 * Lists where a shown keyword list is taken from, with a lenient lookup from a stored name.
 */
package uk.ac.obtero.cass.lancsbox.model.keywords;

/**
 * Where a keyword list is taken from when it is shown.
 */
public class KeywordSort {

	public enum Direction {
		TOP, BOTTOM, MIDDLE;

		/**
		 * Maps a name back to a Direction, ignoring case and surrounding space. Anything else
		 * gives TOP.
		 */
		public static Direction get(String name) {
			for (Direction dir : values()) {
				// A null name throws NullPointerException at the trim call; any unknown name falls
				// through to TOP.
				if (dir.name().equalsIgnoreCase(name.trim())) {
					return dir;
				}
			}
			return TOP;
		}
	}
}
