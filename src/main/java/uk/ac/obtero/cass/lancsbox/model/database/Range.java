/*
 * Represents an inclusive span of integer ids, like those RAMDatabase.addTokens returns, with the
 * label "start-end" as its id. isIn(Range) is true when either end of the other range falls inside
 * this one. getLength and getIds count both ends, so Range(3, 5) has length 3 and ids "3", "4",
 * "5".
 */
package uk.ac.obtero.cass.lancsbox.model.database;

public class Range {

	String id = null;
	int start = -1;
	int end = -1;

	public Range(int start, int end) {
		this.id = start + "-" + end;
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getId() {
		return id;
	}

	public boolean isIn(int n) {
		return (n >= start && n <= end);
	}

	public boolean isIn(Range r) {
		return (isIn(r.start) || isIn(r.end));
	}

	public boolean isEntirelyIn(Range r) {
		return isIn(r.start) && isIn(r.end);
	}

	@Override
	public String toString() {
		return id;

	}

	public int getLength() {
		int length = 1 + end - start;
		return length;
	}

	public String[] getIds() {
		int length = getLength();
		String[] ids = new String[length];
		for (int i = 0; i < length; i++) {
			ids[i] = "" + (i + start);
		}

		return ids;
	}
}
