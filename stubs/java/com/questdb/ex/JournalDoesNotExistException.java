/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * A reader was asked for a journal that was never written.
 */
package com.questdb.ex;

import java.io.File;

import com.questdb.std.ex.JournalException;

public class JournalDoesNotExistException extends JournalException {

	public JournalDoesNotExistException(File folder) {
		super("No journal at " + folder);
	}
}
