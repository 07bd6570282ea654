/*
 * Runs a whole WizardWorker over two generated corpora with every tool selected. It checks the
 * files written under the output folder and the Word report's sections and tables, and,
 * beforehand, the Wizard tab's corpus list and tool buttons. The test first makes sure something
 * listens on the port from the wizard.statsurl property: it starts stubs/WebServices.java in a
 * child process if the port is free, then waits for the port to answer. A second test gives a
 * shared-collocates generator more rows than the extra-XML threshold and checks the overflow file
 * and the TSV.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Tbl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.StatsType;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsGraphColl;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsKWIC;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsNgrams;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsText;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsWhelk;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsWords;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorSharedGraphColl;
import uk.ac.obtero.cass.lancsbox.gui.wizard.panel.WizardPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.Parser;
import uk.ac.obtero.cass.lancsbox.model.database.Database;
import uk.ac.obtero.cass.lancsbox.model.database.WLDatabase;
import uk.ac.obtero.cass.lancsbox.model.load.CorpusFactory;

/**
 * A Wizard run as the Run button starts it (needs a display, e.g. Xvfb), with the statistics
 * stand-in (stubs/WebServices.java) on the port of the wizard.statsurl setting.
 */
class WizardWorkerTest {

	@TempDir
	Path dir;

	/** Ten texts about one animal, of three lengths (at least 10 texts each, so the statistics step runs). */
	private Corpus corpus(String name, String animal) throws Exception {
		ArrayList<File> files = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			Path f = dir.resolve(name + "-" + i + ".txt");
			// repeat binds to the " ran home. " literal alone, so text i has that phrase i % 3 + 1
			// times before "The end.". "The"/"the" occurs exactly three times in every text,
			// whatever its length.
			Files.write(f, ("The " + animal + " sat on the mat. A small " + animal + " ran home. ".repeat(i % 3 + 1) + "The end.").getBytes(StandardCharsets.UTF_8));
			files.add(f.toFile());
		}
		// Builds the corpus with the Corpora tab's default word-split and punctuation characters
		// and . ? ! as sentence ends.
		return CorpusFactory.getCorpus(name, files, CorporaTabPanel.DEFAULT_WORDSPLIT_CHARS,
				CorporaTabPanel.DEFAULT_PUNCTUATION_CHARS, ".?!", false, false, false, "Other", null, false, false, false);
	}

	/**
	 * True when a TCP connection to the port on localhost succeeds; the socket is closed at once
	 * by try-with-resources.
	 */
	private static boolean answers(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	void runWritesDataDocxAndWebReport() throws Exception {
		Process server = null;
		// The port is read from the URL in the wizard.statsurl property.
		int port = new URL(WizardProperties.getProperty("wizard.statsurl", "")).getPort();
		// Binding succeeds only on a free port, and the socket is closed again so the child
		// process can bind it. If binding fails, whatever already listens is used, no process
		// starts and server stays null.
		try (ServerSocket free = new ServerSocket(port)) {
			free.close();
			// The child runs on the same java executable as the test, launching the single source
			// file with the port as its argument.
			String java = ProcessHandle.current().info().command().orElse("java");
			server = new ProcessBuilder(java, "stubs/WebServices.java", String.valueOf(port)).inheritIO().start();
		} catch (java.io.IOException inUse) {
			// something already listens there: use it
		}
		// Polls up to 100 times, 200 ms apart (about 20 seconds), until the port answers. The test
		// goes on afterwards even if it never does.
		for (int i = 0; i < 100 && !answers(port); i++) Thread.sleep(200);
		StatsType.createStatsTypeDictionary(); // as main() does before start-up
		GraphCollUI ui = ObteroBox.startObteroBoxTest(false);
		// nanoTime suffixes keep the corpus and word-list names distinct between runs.
		String a = "test-cats-" + System.nanoTime(), b = "test-dogs-" + System.nanoTime();
		Path out = dir.resolve("report");
		Corpus ca = corpus(a, "cat");
		Corpus cb = corpus(b, "dog");
		String wordList = "test-words-" + System.nanoTime();
		Path freq = Files.write(dir.resolve("freq.tsv"), "Type\tFreq\ncat\t3\n".getBytes(StandardCharsets.UTF_8));
		// A word list built from a one-row frequency file and saved to its database, so the Wizard
		// list can be checked not to offer it.
		new WLDatabase(wordList).saveWordList(CorpusFactory.getWordList(wordList, new File[] { freq.toFile() }));
		try {
			// the Wizard tab offers the corpora and not the word list, where its list is built and reset
			click(ui.getContentPane(), "wizard");
			// Reads the entries of the list named corporaList on the event thread each time it is
			// called.
			Callable<List<Object>> offered = () -> edt(() -> {
				JList<?> list = find(ui.getContentPane(), JList.class, l -> "corporaList".equals(l.getName()));
				List<Object> names = new ArrayList<>();
				for (int i = 0; i < list.getModel().getSize(); i++) names.add(list.getModel().getElementAt(i));
				return names;
			});
			assertTrue(offered.call().containsAll(List.of(a, b)) && !offered.call().contains(wordList));
			edt(() -> WizardPanel.resetCorporaList());
			// After the reset, the list must offer the same corpora and still leave out the word
			// list.
			assertTrue(offered.call().containsAll(List.of(a, b)) && !offered.call().contains(wordList));
			// a tool's Settings button ticks the tool, and the terms box it needs opens with it
			later(() -> find(ui.getContentPane(), JButton.class, t -> "text_tool__button".equals(t.getName())).doClick());
			JDialog textParameters = dialog("Text Parameters");
			edt(() -> textParameters.setVisible(false));
			assertTrue(edt(() -> find(ui.getContentPane(), JTextArea.class, t -> "searchTermsTextArea".equals(t.getName())).isEnabled()));

			// All seven tools, so the run writes every kind of output checked below.
			List<String> tools = new ArrayList<>(List.of("kwic", "graphColl", "whelk", "words", "keywords", "ngrams", "text"));
			// as the Wizard's terms box hands them on (the tab keeps Parser on its tab-separated path)
			List<String> terms = new ArrayList<>(List.of(Parser.correctRawInputSearchStr("the\tthe"), Parser.correctRawInputSearchStr("sat\tsat")));
			// Report title Animals, the two corpora by name, the tools, the terms and the output
			// folder.
			WizardWorker worker = new WizardWorker(ui, "Animals", new ArrayList<>(List.of(a, b)), tools, terms, out.toString());
			worker.setProgressDialog(new ProgressDialog(ui, "Working..."));
			// Each tool gets the defaults of a freshly built parameter dialog, read through its
			// getters.
			ParamsKWIC kwic = new ParamsKWIC();
			worker.setKWICParameters(kwic.getContext(), kwic.getDisplayText());
			ParamsWords words = new ParamsWords();
			worker.setWordsParameters(words.getFrequencyMain(), words.getFrequencySecond(), words.getDispersion(), words.getFrequencyList());
			ParamsGraphColl gc = new ParamsGraphColl();
			worker.setGraphCollParameters(gc.getLeft(), gc.getRight(), gc.getStats(), gc.getSVal(), gc.getOVal(), gc.getUnits());
			ParamsWhelk whelk = new ParamsWhelk();
			worker.setWhelkParameters(whelk.getContext(), whelk.getUnit());
			ParamsNgrams ngrams = new ParamsNgrams();
			worker.setNgramsParameters(ngrams.getFreqMain(), ngrams.getFreqSecond(), ngrams.getDisp(), ngrams.getUnit(), ngrams.getNgrams());
			worker.setTextParameters(new ParamsText().getDisplay());
			worker.execute();
			// get blocks for up to five minutes; a timeout or a failure of the run fails the test.
			worker.get(5, TimeUnit.MINUTES);

			// Numbers in the names give the corpus and then the term, so whelk_002_001 is corpus b
			// with the term "the".
			for (String f : List.of("data/xml/manager.xml", "Animals.docx", "webreport/index.html",
					"data/xml/words/words_001.xml", "data/xml/kwic(10)/kwic(10)_001_001.xml", "data/tsv/kwic/kwic_002_002.tsv",
					"data/tsv/graphColl/graphColl_001_001.tsv", "data/tsv/graphColl/sharedGraphColl_001.tsv",
					"data/images/graphColl/" + a + ".png", "data/tsv/whelk/whelk_002_001.tsv", "data/tsv/ngrams/ngrams_001.tsv",
					"data/tsv/keywords/keywords_001.tsv", "data/tsv/text/text_001_001.tsv", "data/images/statsAnalysis/statsAnalysis1.png")) {
				// Files.size throws for a missing file, so a missing file fails the test as well
				// as an empty one.
				assertTrue(Files.size(out.resolve(f)) > 0, f);
			}
			// the Whelk TSV holds the XML's rows: 10 texts of corpus b, 3 hits of "the" in each
			List<String> whelkRows = Files.readAllLines(out.resolve("data/tsv/whelk/whelk_002_001.tsv")).stream()
					.filter(l -> !l.isEmpty()).collect(Collectors.toList());
			assertEquals("file\ttokens\tfrequency\trelative_frequency_per_10k", whelkRows.get(0));
			// A header plus one row per text of corpus b: 1 + 10 = 11 non-blank lines.
			assertEquals(11, whelkRows.size());
			// A row holds the file name, its token count, 3 hits and a decimal relative frequency.
			assertTrue(whelkRows.get(1).matches(b + "-\\d\\.txt\t\\d+\t3\t[\\d.]+"), whelkRows.get(1));

			// one section per tool, each with its tables, and the statistics service's result
			MainDocumentPart doc = WordprocessingMLPackage.load(out.resolve("Animals.docx").toFile()).getMainDocumentPart();
			String xml = doc.getXML();
			for (String section : List.of("Frequency lists", "Keywords", "Concordances", "Collocations", "Statistical analysis", "Welch's t-test")) {
				assertTrue(xml.contains(section), section);
			}
			// XmlUtils.unwrap strips JAXB wrappers, so top-level tables can match instanceof Tbl.
			assertEquals(33, doc.getContent().stream().map(XmlUtils::unwrap).filter(o -> o instanceof Tbl).count());
		} finally {
			// The corpora, the word list's database folder, the window and any started server are
			// removed even when an assertion fails.
			ca.delete();
			cb.delete();
			FileUtils.deleteDirectory(new File(Database.getDatabasePath(wordList)));
			ui.dispose();
			if (server != null) server.destroy();
		}
	}

	@Test
	void rowsPastTheThresholdGoToAnExtraFileAndStillReachTheTsv() throws Exception {
		// The threshold comes from the settings, 5000 if unset.
		int threshold = WizardProperties.getProperty("wizard.results.extraxml.threshold", 5000);
		Vector<Vector<Object>> rows = new Vector<>();
		// IDs run from 1 to threshold + 2, so exactly two rows lie past the threshold.
		for (int i = 1; i <= threshold + 2; i++) {
			rows.add(new Vector<>(List.of(i, "w" + i, 1, 2, "a, b")));
		}
		GeneratorSharedGraphColl generator = new GeneratorSharedGraphColl("c", rows, new WizardXMLSettings());
		generator.generateXML(dir.resolve("s.xml").toString());
		generator.generateTSV(dir.resolve("s.tsv").toString());
		// Rows past the threshold go to a file named after the XML with __1 appended, and that
		// file contains an <extra> element.
		assertTrue(Files.readString(dir.resolve("s__1.xml")).contains("<extra>"));
		List<String> tsv = Files.readAllLines(dir.resolve("s.tsv"));
		assertEquals("ID\tterm\tfreq\tnbOriginNodes\toriginNodes", tsv.get(0));
		// The TSV still holds every row. With the header at index 0, index threshold + 2 is the
		// last row; with 5000 that is index 5002, ID 5002.
		assertEquals((threshold + 2) + "\tw" + (threshold + 2) + "\t1\t2\ta, b", tsv.get(threshold + 2));
		// The header plus threshold + 2 rows, with blank lines not counted.
		assertEquals(threshold + 3, tsv.stream().filter(l -> !l.isEmpty()).count());
	}
}
