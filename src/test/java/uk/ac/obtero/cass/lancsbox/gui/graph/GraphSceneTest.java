/*
 * Starts the application in test mode, loads a small pets corpus and shows a GraphPanel in its own
 * frame, then reads the panel's private renderer by reflection to reach the GraphScene it draws
 * into. Searches for "cat" and then "dog" run once for all tests. Each search waits on a latch
 * that the panel's completion callback counts down. The tests compare what the scene places and
 * what the panel lists as shared collocates with the collocates the scene's graph model computed.
 * All state is static and shared, so a test that selects a node clears the selection again before
 * it asserts.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.graph.GraphModel;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * GraphColl searches run by a GraphPanel on a small corpus, drawn in its 3D scene (needs a display
 * with OpenGL, e.g. Xvfb with Mesa).
 */
class GraphSceneTest {
	private static JFrame ui;
	private static JFrame frame;
	private static GraphPanel panel;
	private static GraphScene scene;
	private static Corpus corpus;

	@BeforeAll
	static void searchCatThenDog(@TempDir Path dir) throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		// The nanoTime suffix gives every run a fresh corpus name, and repeating the four
		// sentences three times lifts the co-occurrence counts for the collocation statistic.
		corpus = CorpusFixture.load("test-pets-" + System.nanoTime(), List.of(CorpusFixture.write(dir, "pets.txt",
				("the black cat purred on the mat .\nthe black dog barked in the yard .\n"
						+ "a lazy cat sat near the old dog .\na happy dog ran to the lazy cat .\n").repeat(3))),
				false, CorpusFixture.ENGLISH, false, false);
		// The panel gets the default collocation statistic together with the threshold code
		// derived from it, both read from the global settings model.
		GroovyComparisonShim stat = GUISettingsManager.model.getDefaultStat(GUISettingsManager.getString("stats.dir.collocate"));
		// invokeAndWait builds and shows the Swing frame on the event thread and blocks this
		// thread until the frame is visible.
		SwingUtilities.invokeAndWait(() -> {
			panel = new GraphPanel(corpus, GUISettingsManager.getThresholdCode(stat), stat);
			frame = new JFrame();
			frame.add(panel);
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		// Polls at most 100 times with 100 ms sleeps, so it waits about 10 seconds; if the panel
		// is still not initialised, the loop ends without failing.
		for (int i = 0; i < 100 && !panel.isInitialised(); i++)
			Thread.sleep(100);
		Field renderer = GraphPanel.class.getDeclaredField("renderer");
		renderer.setAccessible(true);
		scene = (GraphScene) renderer.get(panel);

		// The order matters: after both searches the graph holds two nodes, which the
		// shared-collocates test needs.
		search("cat");
		search("dog");
	}

	/**
	 * Starts a search and blocks for up to 60 seconds on a one-count latch released by the panel's
	 * callback; the assertion fails the setup if the search never reports back.
	 */
	private static void search(String node) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		panel.search(new SearchTerm(node), done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	/**
	 * Returns a new set of the collocate types the scene's graph model holds for the given node,
	 * so callers may narrow it without touching the model.
	 */
	private static Set<String> computed(String node) {
		return scene.getGraphModel().getCollocates().get(node).stream().map(GraphModel.Collocate::getType)
				.collect(Collectors.toSet());
	}

	@AfterAll
	static void close() throws Exception {
		// Both frames are disposed on the event thread before the corpus files are deleted.
		SwingUtilities.invokeAndWait(() -> {
			frame.dispose();
			ui.dispose();
		});
		corpus.delete();
	}

	@Test
	void graphHoldsTheComputedCollocatesAroundItsNodeTheStrongestNearest() {
		scene.setSelectedNode("cat", null, false);
		// The selected node's sphere hangs under the Graph that also holds that node's collocate
		// spheres, so its parent gives the cat graph.
		Graph cat = (Graph) scene.getSelectedNode().getSphere().getParent();
		// a selected sphere is lifted towards the viewer
		scene.setSelectedNode(null, null, false);

		assertEquals(computed("cat"), cat.getCollocates().keySet());
		// The node sphere sits at the origin, so a collocate's position length is its distance
		// from the node.
		assertEquals(0, cat.getNode().getSphere().getPosition().length());
		List<GraphModel.Collocate> byStat = new ArrayList<>(scene.getGraphModel().getCollocates().get("cat"));
		// Sorting ascending by getDistance puts the smallest value first (taken as weakest) and
		// the largest last. With values 2.1 and 7.5, the 7.5 sphere must be placed nearer the
		// node.
		byStat.sort(Comparator.comparing(GraphModel.Collocate::getDistance));
		float weakest = cat.getCollocates().get(byStat.get(0).getType()).getSphere().getPosition().length();
		float strongest = cat.getCollocates().get(byStat.get(byStat.size() - 1).getType()).getSphere().getPosition().length();
		assertTrue(strongest < weakest);
	}

	@Test
	void twoNodesShareTheCollocatesTheyHaveInCommon() {
		Set<String> common = computed("cat");
		common.retainAll(computed("dog"));
		// each node is a collocate of the other: they are linked node to node instead
		common.removeAll(Set.of("cat", "dog"));

		// Each row describes one shared collocate: column 1 holds the word and column 4 the nodes
		// it links, joined as "cat, dog".
		Vector<Vector<Object>> rows = panel.getSharedCollocatesData();

		assertFalse(common.isEmpty());
		assertEquals(common, rows.stream().map(row -> row.get(1)).collect(Collectors.toSet()));
		rows.forEach(row -> assertEquals("cat, dog", row.get(4)));
	}
}
