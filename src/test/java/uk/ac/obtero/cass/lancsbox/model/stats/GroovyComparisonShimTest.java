/*
 * Starts the application once so that the statistic scripts are loaded, then runs two of them on
 * hand-built frequency lists. MI runs as a collocation measure through getDefaultVariableBindings
 * and compareFrequencies, and log-likelihood runs as a keyness statistic through Keywords.
 */
package uk.ac.obtero.cass.lancsbox.model.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;

/**
 * The statistic scripts under stats.dir, compiled at start-up and run in the frame of
 * resources/groovy (header, measure, threshold, loop).
 */
class GroovyComparisonShimTest {

	@BeforeAll
	static void loadStatistics() {
		ObteroBox.startObteroBoxTest(false, false);
	}

	/**
	 * Looks a script up by its exact name in the folder named by a setting. Optional.get throws if
	 * no script has that name.
	 */
	private static GroovyComparisonShim stat(String setKey, String name) {
		return GUISettingsManager.model.getStats(GUISettingsManager.getString(setKey)).stream()
				.filter(s -> s.getName().equals(name)).findFirst().get();
	}

	/**
	 * Each map entry increments its word by its count; only the totals matter.
	 */
	private static WordList list(Map<String, Integer> freqs) {
		FrequencyList<String> fl = new FrequencyList<>();
		freqs.forEach(fl::increment);
		return new WordList("w", fl, new StatList<>());
	}

	@Test
	void miIsLog2OfObservedOverExpectedForCollocatesPassingTheDefaultThreshold() throws Exception {
		GroovyComparisonShim mi = stat("stats.dir.collocate", "03 - MI");
		WordList corpus = list(Map.of("a", 10, "b", 20, "c", 70));
		WordList window = list(Map.of("a", 4, "b", 1));
		StatList<String> stats = new StatList<>();
		// N = 100 tokens, R = 5 node matches: E11(a) = 5 * 10 / 100 = 0.5
		Map<String, Object> vars = mi.getDefaultVariableBindings(stats, corpus, 3, 3, 100, 5, new SearchTerm("x"),
				window.getFrequencyList(FL.TOKEN), new FrequencyList<String>(), null, FL.TOKEN);

		// MI for a is log2(O11 / E11) = log2(4 / 0.5) = 3. The threshold code is the one the
		// settings hold for this script.
		stats = mi.compareFrequencies(corpus, GUISettingsManager.getThresholdCode(mi), vars, FL.TOKEN);

		assertEquals(3.0, stats.get("a"), 1e-9);
		// b occurs once in the window, below the default threshold o11 >= 2
		assertEquals(1, stats.getSize());
	}

	@Test
	void logLikelihoodKeynessSplitsPositiveNegativeAndLockWords() {
		GroovyComparisonShim ll = stat("stats.dir.keyword.statistic", "01 - LogLik");
		WordList target = list(Map.of("k", 30, "l", 5, "m", 10, "n", 5));
		// The target totals 50 and the reference 165. k is 60% against about 6%, l is 10% against
		// 24%, and m is 20% against 61%. n is 10% against about 9%, and these nearly equal shares
		// put it in the lock list.
		WordList reference = list(Map.of("k", 10, "l", 40, "m", 100, "n", 15));
		Keywords keywords = new Keywords(target, null);

		StatList<String> stats = keywords.calculateComparisonStat(target, reference, ll, GUISettingsManager.getThresholdCode(ll), FL.TOKEN);

		// k: a = 30, b = 10, c = 50, d = 165; E1 = 50 * 40 / 215, E2 = 165 * 40 / 215
		double e1 = 50 * 40 / 215.0, e2 = 165 * 40 / 215.0;
		assertEquals(2 * (30 * Math.log(30 / e1) + 10 * Math.log(10 / e2)), stats.get("k"), 1e-9);
		assertEquals(List.of("k"), keywords.getPositive());
		assertEquals(List.of("m", "l"), keywords.getNegative());
		assertEquals(List.of("n"), keywords.getLockwords());
	}
}
