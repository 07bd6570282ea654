package uk.ac.obtero.cass.lancsbox.model.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;
import uk.ac.obtero.cass.lancsbox.model.load.CorpusFactory;

/**
 * Each store keeps a tagged corpus of three texts and gives it back unchanged after a restart.
 */
class CorpusStoresTest {

	@TempDir
	static Path dir;
	static ArrayList<File> texts;

	@BeforeAll
	static void setUp() throws Exception {
		CorpusFixture.init();
		texts = CorpusFixture.texts(dir);
	}

	/** The default store (database.use 0), through the Corpora tab's load and double-click. */
	@Test
	void ramStoreRereadsItsSourcesAndDeleteRemovesTheFolder() throws Exception {
		String name = "test store ram";
		Corpus built = CorpusFixture.load(name, texts, true, CorpusFixture.ENGLISH, false, false);
		List<Object> before = CorpusFixture.snapshot(built);

		CorpusFixture.reopen(name);
		assertEquals(before, CorpusFixture.snapshot(GUISettingsManager.model.getCorpus(name)));

		assertTrue(new File(Database.getDatabasePath(name)).isDirectory());
		GUISettingsManager.model.removeCorpus(name);
		assertFalse(new File(Database.getDatabasePath(name)).exists());
	}

	@Test
	void mapDBStore() throws Exception {
		roundTrip(() -> new MapDBDatabase("test store mapdb"));
	}

	@Test
	void questDBStore() throws Exception {
		roundTrip(() -> new QuestDatabase("test store quest"));
	}

	@Test
	void lmdbStore() throws Exception {
		roundTrip(() -> new LMDBDatabase("test store lmdb"));
	}

	/** A word too long for a stored token fails the load, instead of leaving its text's tokens out. */
	@Test
	void lmdbStoreFailsALoadItCannotStore() throws Exception {
		Database db = new LMDBDatabase("test store lmdb long");
		db.initialise();
		try {
			ArrayList<File> text = new ArrayList<>(List.of(CorpusFixture.write(dir, "long.txt", "a " + "x".repeat(600) + " b\n")));
			assertThrows(IllegalStateException.class, () -> CorpusFactory.createOrLoadCorpus(true, db, db.name, text, CorpusFixture.SPLIT,
					CorpusFixture.PUNCTUATION, ".", true, true, false, CorpusFixture.ENGLISH, null, false, false, false));
		} finally {
			db.delete();
		}
	}

	@Test
	void jdbcSqliteStore() throws Exception {
		roundTrip(() -> new JDBCDatabase("sqlite", "test store jdbc"));
	}

	/**
	 * Factory.getDatabase builds the store chosen by database.use; these stores are built by the
	 * same constructor and then go through CorpusFactory.getCorpus's steps and CorpusLoader's
	 * loadExistingCorpus.
	 */
	private static void roundTrip(Supplier<Database> store) throws Exception {
		Database db = store.get();
		db.initialise();
		Corpus built = CorpusFactory.createOrLoadCorpus(true, db, db.name, texts, CorpusFixture.SPLIT, CorpusFixture.PUNCTUATION, ".",
				true, true, true, CorpusFixture.ENGLISH, Languages.getLanguage("English").getPosCategories(), false, false, true);
		db.finalise();
		List<Object> before = CorpusFixture.snapshot(built);
		built.close();

		Database reopened = store.get();
		try {
			Corpus again = reopened.loadExistingCorpus(GUIUtils.status);
			assertEquals(before, CorpusFixture.snapshot(again));
		} finally {
			reopened.delete();
		}
	}
}
