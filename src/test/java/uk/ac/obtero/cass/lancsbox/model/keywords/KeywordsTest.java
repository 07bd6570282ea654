/*
 * Feeds two hand-built frequency lists through Keywords.calculateComparisonStat with the LogRatio
 * script, then checks which words land in the positive, negative and lock lists and in what order.
 */
package uk.ac.obtero.cass.lancsbox.model.keywords;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * The three keyword lists of a comparison and their order.
 */
class KeywordsTest {

	/**
	 * Each map entry increments its word by its count. The map's iteration order doesn't matter,
	 * because only the totals reach the WordList.
	 */
	private static WordList list(Map<String, Integer> freqs) {
		FrequencyList<String> fl = new FrequencyList<>();
		freqs.forEach(fl::increment);
		return new WordList("w", fl, new StatList<>());
	}

	@Test
	void positiveListsTheHighestFirstNegativeTheLowestFirstAndLockTheNearestToItsMiddleFirst() {
		ObteroBox.startObteroBoxTest(false, false);
		GroovyComparisonShim logRatio = GUISettingsManager.model.getStats(GUISettingsManager.getString("stats.dir.keyword.statistic"))
				.stream().filter(s -> s.getName().equals("02 - LogRatio")).findFirst().get();
		// both lists hold 100 tokens, so the log ratio is log2(a / b), with 0.5 for an absent word
		WordList target = list(Map.of("p1", 40, "p2", 8, "n1", 5, "n2", 5, "l1", 10, "l2", 12, "l3", 10, "f", 10));
		WordList reference = list(Map.of("p1", 10, "n1", 20, "n2", 10, "l1", 10, "l2", 10, "l3", 11, "f", 29));
		Keywords keywords = new Keywords(target, null);

		// The three lists are read afterwards from the same Keywords object, so this call has to
		// come before the getters.
		keywords.calculateComparisonStat(target, reference, logRatio, GUISettingsManager.getThresholdCode(logRatio), FL.TOKEN);

		// p2 4, p1 2 | n1 -2, f -1.54, n2 -1 | l1 0 (the middle), l3 -0.14, l2 0.26
		assertEquals(List.of("p2", "p1"), keywords.getPositive());
		assertEquals(List.of("n1", "f", "n2"), keywords.getNegative());
		// l3 at log2(10 / 11) ≈ -0.14 comes before l2 at log2(12 / 10) ≈ 0.26, because the
		// distance from 0 decides the lock order, not the sign.
		assertEquals(List.of("l1", "l3", "l2"), keywords.getLockwords());
	}
}
