/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * Places each journal in its own folder under the folder the configuration was built with.
 */
package com.questdb.store.factory.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JournalConfiguration {

	private final File folder;
	private final Map<Class<?>, String> names;

	JournalConfiguration(File folder, Map<Class<?>, String> names) {
		this.folder = folder;
		this.names = new HashMap<>(names);
	}

	public File getLocation(Class<?> type) {
		return new File(folder, names.getOrDefault(type, type.getSimpleName()));
	}
}
