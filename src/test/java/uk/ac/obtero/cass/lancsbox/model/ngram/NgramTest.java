/*
 * Builds a two-file corpus, counts its bigrams with Ngram, and checks both the corpus-wide counts
 * and the per-file results.
 */
package uk.ac.obtero.cass.lancsbox.model.ngram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;

/**
 * Counting n-grams of a corpus.
 */
class NgramTest {

	@Test
	void everyRunOfNTokensInsideAFileCountsOnceAndEachFileKeepsItsOwn() throws Exception {
		CorpusFixture.init();
		Path dir = Files.createTempDirectory("test-ngram");
		Corpus corpus = CorpusFixture.load("test-ngram-" + System.nanoTime(), List.of(
				CorpusFixture.write(dir, "a.txt", "one two three"),
				CorpusFixture.write(dir, "b.txt", "four five four five")), false, CorpusFixture.ENGLISH, false, false);
		try {
			Ngram bigrams = new Ngram(2, FL.TOKEN, null);
			bigrams.search(corpus);

			// no "three four" across the two files
			assertEquals(Map.of("one two", 1, "two three", 1, "four five", 2, "five four", 1), bigrams.getFrequencyList(FL.TOKEN).getFrequencies());
			// Per-file result 0 is a.txt, which holds only its own two bigrams.
			assertEquals(Map.of("one two", 1, "two three", 1), bigrams.getResultsAsFiles()[0].getFrequencyList(FL.TOKEN).getFrequencies());
			// The four tokens of b.txt give three bigrams, four five twice and five four once, so
			// n() counts occurrences, not distinct bigrams.
			assertEquals(3, bigrams.getResultsAsFiles()[1].getFrequencyList(FL.TOKEN).n());
		} finally {
			// Deleted in finally, so the stored corpus is removed even when a count is wrong.
			corpus.delete();
		}
	}
}
