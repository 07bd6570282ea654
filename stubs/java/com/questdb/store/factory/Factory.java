/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * Opens the readers and writers of the configured journals, and closes those still open when it
 * is closed itself.
 */
package com.questdb.store.factory;

import java.util.ArrayList;
import java.util.List;

import com.questdb.std.ex.JournalException;
import com.questdb.store.Journal;
import com.questdb.store.JournalWriter;
import com.questdb.store.factory.configuration.JournalConfiguration;

public class Factory {

	private final JournalConfiguration configuration;
	private final List<Journal<?>> opened = new ArrayList<>();

	/**
	 * The three numbers tune the pooling of open journals; every call here opens its journal anew,
	 * so they are not used.
	 */
	public Factory(JournalConfiguration configuration, long timeout, int poolSize, long wait) {
		this.configuration = configuration;
	}

	public <T> Journal<T> reader(Class<T> type) throws JournalException {
		return keep(new Journal<>(type, configuration.getLocation(type), false));
	}

	public <T> JournalWriter<T> writer(Class<T> type) throws JournalException {
		return keep(new JournalWriter<>(type, configuration.getLocation(type)));
	}

	private synchronized <J extends Journal<?>> J keep(J journal) {
		opened.removeIf(j -> !j.isOpen());
		opened.add(journal);
		return journal;
	}

	public synchronized void close() {
		for (Journal<?> journal : opened) {
			journal.close();
		}
		opened.clear();
	}
}
