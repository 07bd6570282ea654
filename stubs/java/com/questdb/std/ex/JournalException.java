/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * A journal that can't be opened, read or written.
 */
package com.questdb.std.ex;

public class JournalException extends Exception {

	public JournalException(String message) {
		super(message);
	}

	public JournalException(String message, Throwable cause) {
		super(message, cause);
	}
}
