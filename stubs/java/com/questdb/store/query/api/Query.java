/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * Queries on one journal.
 */
package com.questdb.store.query.api;

import com.questdb.store.Journal;

public class Query<T> {

	private final Journal<T> journal;

	public Query(Journal<T> journal) {
		this.journal = journal;
	}

	public QueryAll<T> all() {
		return new QueryAll<>(journal);
	}
}
