/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * The rows a query found.
 */
package com.questdb.store.query;

import com.questdb.std.ex.JournalException;
import com.questdb.store.Journal;

public class ResultSet<T> {

	private final Journal<T> journal;
	private final long size;

	public ResultSet(Journal<T> journal, long size) {
		this.journal = journal;
		this.size = size;
	}

	/** The first row, or null when there is none. */
	public T readFirst() throws JournalException {
		return size == 0 ? null : journal.read(0);
	}
}
