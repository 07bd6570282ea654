/*
 * Loads one three-file corpus for the whole class. Each collocation script is checked against
 * hand-computed values from a fixed contingency table, and so is the MI variant that widens the
 * node count by the span. Each dispersion script is checked against values computed from the
 * per-file counts of x. Scripts are fetched from the running model by name, so start-up must come
 * before any lookup, and the corpus is deleted once all tests are done.
 */
package uk.ac.obtero.cass.lancsbox.model.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;

/**
 * The values of the collocation measures GraphColl offers and the dispersion measures of the
 * Words tab, as the shipped scripts compute them.
 */
class StatisticValuesTest {

	/**
	 * Shared by all tests, though only the dispersion test reads it.
	 */
	static Corpus texts;

	@BeforeAll
	static void start() throws Exception {
		ObteroBox.startObteroBoxTest(false, false);
		CorpusFixture.init();
		Path dir = Files.createTempDirectory("test-stats");
		// x: 2 of 4 tokens, 1 of 6, 0 of 2
		texts = CorpusFixture.load("test-dispersion-" + System.nanoTime(), List.of(
				CorpusFixture.write(dir, "a.txt", "x y x y"),
				CorpusFixture.write(dir, "b.txt", "x y y y y y"),
				CorpusFixture.write(dir, "c.txt", "y y")), false, CorpusFixture.ENGLISH, false, false);
	}

	@AfterAll
	static void stop() {
		texts.delete();
	}

	private static GroovyComparisonShim stat(String setKey, String name) {
		return GUISettingsManager.model.getStats(GUISettingsManager.getString(setKey)).stream()
				.filter(s -> s.getName().equals(name)).findFirst().get();
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	/** Collocate a: 4 times with the node, which occurs 5 times; a occurs 10 times in 100 tokens. */
	private static StatList<String> collocation(GroovyComparisonShim measure, int left, int right) throws Exception {
		// The corpus list has a = 10 and b = 90, so N = 100. The window list holds only a, 4
		// times. 5 is passed as the node frequency, and left and right as the span.
		FrequencyList<String> all = new FrequencyList<>();
		all.increment("a", 10);
		all.increment("b", 90);
		FrequencyList<String> window = new FrequencyList<>();
		window.increment("a", 4);
		WordList corpus = new WordList("w", all, new StatList<>());
		Map<String, Object> vars = measure.getDefaultVariableBindings(new StatList<>(), corpus, left, right, 100, 5,
				new SearchTerm("x"), window, new FrequencyList<String>(), null, FL.TOKEN);
		return measure.compareFrequencies(corpus, GUISettingsManager.getThresholdCode(measure), vars, FL.TOKEN);
	}

	@Test
	void collocationMeasuresFollowTheContingencyTableOfNodeAndCollocate() throws Exception {
		// O11 = 4, O12 = 1, O21 = 6, O22 = 89; R1 = 5, C1 = 10, N = 100; E11 = 0.5
		double e12 = 5 * 90 / 100.0, e21 = 95 * 10 / 100.0, e22 = 95 * 90 / 100.0;
		Map<String, Double> expected = new LinkedHashMap<>();
		expected.put("01 - Freq", 4.0);
		// Mu = O11 / E11 = 4 / 0.5 = 8. MI2 = log2(4² / 0.5) = 5 and MI3 = log2(4³ / 0.5) = 7.
		expected.put("02 - Mu", 8.0);
		expected.put("04 - MI2", 5.0);
		expected.put("05 - MI3", 7.0);
		expected.put("06 - LogLik", 2 * (4 * Math.log(8) + Math.log(1 / e12) + 6 * Math.log(6 / e21) + 89 * Math.log(89 / e22)));
		expected.put("07 - Z", 3.5 / Math.sqrt(0.5));
		// Dice = 2 × 4 / (5 + 10) = 8 / 15, and T = (4 - 0.5) / √4 = 1.75.
		expected.put("08 - Dice", 8 / 15.0);
		expected.put("09 - LogDice", 14 + log2(8 / 15.0));
		expected.put("10 - T", 3.5 / 2);
		expected.put("11 - LogRatio", log2((4 / 5.0) / (6 / 95.0)));
		// MinSens is the smaller of 4 / 5 and 4 / 10. LogRatio and DeltaP compare 4 of the 5
		// positions near the node with 6 of the other 95 tokens.
		expected.put("12 - MinSens", 0.4);
		expected.put("13 - DeltaP", 4 / 5.0 - 6 / 95.0);
		for (Map.Entry<String, Double> each : expected.entrySet())
			assertEquals(each.getValue(), collocation(stat("stats.dir.collocate", each.getKey()), 5, 5).get("a"), 1e-9, each.getKey());
		// the other direction: the node given the collocate
		assertEquals(4 / 10.0 - 1 / 90.0, collocation(stat("stats.dir.collocate", "13 - DeltaP"), 5, 5).getBi("a"), 1e-9);
	}

	@Test
	void adjustingForWindowSizeCountsTheNodeOncePerSpanPosition() throws Exception {
		GroovyComparisonShim mi = stat("stats.dir.collocate", "03 - MI");
		// The script object comes from the shared model, so the adjusted setting is reset in
		// finally for the other tests.
		mi.setUseAdjustedR(true);
		try {
			// 3 <> 3: R1 = 5 * 6, E11 = 30 * 10 / 100
			assertEquals(log2(4 / 3.0), collocation(mi, 3, 3).get("a"), 1e-9);
		} finally {
			mi.setUseAdjustedR(false);
		}
	}

	@Test
	void dispersionMeasuresSpreadTheFrequencyOverTheCorpusFiles() {
		// x occurs 2, 1 and 0 times in files of 4, 6 and 2 tokens, 12 tokens in all.
		double[] f = { 2, 1, 0 };
		double[] n = { 4, 6, 2 };
		// Per 10k tokens this gives 5000, about 1666.7 and 0, with a mean of about 2222.2. The SD
		// divides by 3, the number of files.
		double[] r = { 2 / 4.0 * 10000, 1 / 6.0 * 10000, 0 };
		double mean = (r[0] + r[1] + r[2]) / 3;
		double sd = Math.sqrt((Math.pow(r[0] - mean, 2) + Math.pow(r[1] - mean, 2) + Math.pow(r[2] - mean, 2)) / 3);
		// The expected shares 4/12, 6/12 and 2/12 differ from the observed 2/3, 1/3 and 0 by 1/3,
		// 1/6 and 1/6, so DP = 0.5 × 2/3 = 1/3.
		double dp = 0.5 * (Math.abs(f[0] / 3 - n[0] / 12) + Math.abs(f[1] / 3 - n[1] / 12) + Math.abs(f[2] / 3 - n[2] / 12));
		Map<String, Double> expected = new LinkedHashMap<>();
		expected.put("01_CV", sd / mean);
		expected.put("02_SD", sd);
		// x appears in 2 of the 3 files, which is 66.7%.
		expected.put("03_range", 2.0);
		expected.put("04_range_percent", 200 / 3.0);
		// Juilland's D scales the CV by √(3 - 1).
		expected.put("05_Juilland’s_d", 1 - sd / mean / Math.sqrt(2));
		expected.put("06_DP", dp);
		// DP is normalised by 1 minus the smallest file share, 2/12.
		expected.put("07_DP_norm", dp / (1 - 2 / 12.0));

		// The corpus is passed as the Keywords source with no reference, and each measure runs on
		// the corpus's own token list.
		Keywords words = new Keywords(texts, null);
		for (Map.Entry<String, Double> each : expected.entrySet()) {
			GroovyComparisonShim measure = stat("stats.dir.keyword.dispersion", each.getKey());
			StatList<String> values = words.calculateKeywordStats(texts.getFrequencyList(FL.TOKEN), measure, FL.TOKEN);
			assertEquals(each.getValue(), values.get("x"), 1e-9, each.getKey());
		}
	}
}
