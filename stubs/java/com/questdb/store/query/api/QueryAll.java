/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * All the rows of a journal that were committed when the query was made, in row order.
 */
package com.questdb.store.query.api;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.questdb.std.ex.JournalException;
import com.questdb.store.Journal;
import com.questdb.store.query.ResultSet;

public class QueryAll<T> implements Iterable<T> {

	private final Journal<T> journal;
	private final long size;

	QueryAll(Journal<T> journal) {
		this.journal = journal;
		this.size = journal.size();
	}

	public long size() {
		return size;
	}

	public ResultSet<T> asResultSet() {
		return new ResultSet<>(journal, size);
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private long row = 0;

			@Override
			public boolean hasNext() {
				return row < size;
			}

			@Override
			public T next() {
				if (row >= size) {
					throw new NoSuchElementException();
				}
				try {
					return journal.read(row++);
				} catch (JournalException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
