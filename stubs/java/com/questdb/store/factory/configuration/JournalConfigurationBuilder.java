/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * Collects the journal names of row classes; a class that is not named here keeps its simple name.
 */
package com.questdb.store.factory.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JournalConfigurationBuilder {

	private final Map<Class<?>, String> names = new HashMap<>();

	public void $(Class<?> type, String name) {
		names.put(type, name);
	}

	public JournalConfiguration build(File folder) {
		return new JournalConfiguration(folder, names);
	}
}
