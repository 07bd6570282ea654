/*
 * Runs the program's web-facing code against the local server in stubs/WebServices.java. It covers
 * listing and downloading corpora, restricted corpora, word lists and scripts, the GUI download
 * dialog, crawling a small linked site and the two statistics pages. startServer launches that
 * server as a child process on the port of HTMLReader.LANCSBOX_URL only when nothing listens
 * there, then polls the connection test. All tests share the static HTMLReader. Downloads finish
 * on the test thread, and their files go into the per-test temporary folder, except in the GUI
 * test, which writes to the configured downloads folder and deletes it afterwards.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.StatusBar;
import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.popups.LicenseWarning;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;

/**
 * Downloads, web corpus and online statistics against the web services stand-in (stubs/WebServices.java),
 * started here on the port of the website.url setting unless something already answers there.
 */
class WebServicesTest {

	/**
	 * Stays null when another process already held the port, so stopServer leaves that outside
	 * server running.
	 */
	static Process server;
	static HTMLReader website = new HTMLReader();

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// A status bar is created only when none exists; one set by an earlier test is kept.
		if (GUIUtils.status == null) GUIUtils.status = new StatusBar();
		int port = new URL(HTMLReader.LANCSBOX_URL).getPort();
		// Binding the port is the free-port test: success means nothing listens there. The socket
		// is closed at once so that the child process can bind the port.
		try (ServerSocket free = new ServerSocket(port)) {
			free.close();
			// Starts the single-file source with the same java executable as this JVM, or with
			// java from the path if that is unknown. The relative source path needs the repository
			// root as the working directory.
			String java = ProcessHandle.current().info().command().orElse("java");
			server = new ProcessBuilder(java, "stubs/WebServices.java", String.valueOf(port)).inheritIO().start();
		} catch (java.io.IOException inUse) {
			// something already listens there: use it
		}
		// Polls every 200 ms for up to 100 tries, about 20 s. It carries on even if the server
		// never answers, and the tests then fail.
		for (int i = 0; i < 100 && !website.testConnection(false); i++) Thread.sleep(200);
	}

	@AfterAll
	static void stopServer() {
		if (server != null) server.destroy();
	}

	/**
	 * doInBackground is called directly, so the download has finished on the test thread before
	 * the helper goes on.
	 */
	private File[] download(WebfileDownloader.DOWNLOAD_TYPE type, String group, String name, boolean restricted) throws Exception {
		List<String> events = new ArrayList<>();
		WebfileDownloader downloader = new WebfileDownloader(e -> events.add(e.getActionCommand()), group, name, type, restricted, null);
		// Set after construction so that the files land in this test's temporary folder.
		downloader.downloadPath = dir.toString();
		downloader.doInBackground();
		// An empty task passed to invokeAndWait returns only after everything already queued on
		// the event thread has run. Any listener call the downloader posted there has therefore
		// reached events before the check.
		SwingUtilities.invokeAndWait(() -> { });
		// Exactly one command is expected, so any other or extra command fails the test.
		assertEquals(List.of("download-complete"), events);
		return downloader.getDownloaded();
	}

	@Test
	void listsAndDownloadsCorpusThenRestrictedCorpusLoadsDecrypted() throws Exception {
		assertTrue(website.getCorpora().get("English").get("Seasons").contains("ten short texts"));
		assertTrue(website.getRestrictedCorpora().get("English").containsKey("Letters"));
		assertEquals(10, download(WebfileDownloader.DOWNLOAD_TYPE.CORPUS, "English", "Seasons", false).length);

		File[] letters = download(WebfileDownloader.DOWNLOAD_TYPE.CORPUS, "English", "Letters", true);
		// A restricted corpus arrives still encrypted, as .txt.enc files.
		assertTrue(letters[0].getName().endsWith(".txt.enc"));
		Corpus corpus = CorpusFactory.getCorpus("test-letters-" + System.nanoTime(), new ArrayList<>(Arrays.asList(letters)),
				CorporaTabPanel.DEFAULT_WORDSPLIT_CHARS, CorporaTabPanel.DEFAULT_PUNCTUATION_CHARS, ".?!", false, false, false,
				"english-utf8.par", null, false, false, false);
		try {
			// Reading "Dear Anna" from the loaded corpus shows that the .enc files were decrypted
			// while loading.
			Token[] first = corpus.getTokens(1, 2);
			assertEquals("Dear Anna", first[0].getString() + " " + first[1].getString());
		} finally {
			corpus.delete();
		}
	}

	@Test
	void downloadsWordListInReaderFormat() throws Exception {
		assertTrue(website.getWordLists().get("English").containsKey("SeasonsFreq.txt"));
		GCWordListReader reader = new GCWordListReader();
		reader.setFile(download(WebfileDownloader.DOWNLOAD_TYPE.WORDLIST, "English", "SeasonsFreq.txt", false)[0]);
		// next moves to the first entry of the downloaded list before its type and frequency are
		// read.
		reader.next();
		assertEquals("the 81", reader.getType() + " " + reader.getFrequency());
	}

	@Test
	void downloadsPreProcessingScript() throws Exception {
		assertTrue(website.getScripts().get("General").containsKey("NormaliseQuotes.groovy"));
		GroovyScript script = new GroovyScript();
		script.load(download(WebfileDownloader.DOWNLOAD_TYPE.SCRIPT, "General", "NormaliseQuotes.groovy", false)[0]);
		// The downloaded file must load as a script that defines runBefore.
		assertTrue(script.canExecute("runBefore"));
	}

	@Test
	void downloadPopupWarnsWithoutLicenceThenDownloadsIntoPendingList() throws Exception {
		GraphCollUI ui = ObteroBox.startObteroBoxTest(false);
		// The target is the configured downloads folder, not the temporary one, which is why
		// finally deletes it.
		File target = new File(GUISettingsManager.getString("downloads.corpora"), "Seasons");
		try {
			later(() -> button(ui.getContentPane(), "download-corpus").doClick());
			JDialog popup = dialog("Download Corpus");
			edt(() -> find(popup, JList.class).setSelectedValue("Seasons", false));
			// The first click goes out with the licence box unticked. It must bring up a Warning
			// holding a LicenseWarning, and nothing may be written to disk.
			later(() -> find(popup, JButton.class, b -> b.getText().equals("Download")).doClick());
			JDialog warning = dialog("Warning");
			assertNotNull(find(warning, LicenseWarning.class));
			edt(warning::dispose);
			assertFalse(target.exists());
			// Ticking the box and clicking again run as one task on the event thread.
			edt(() -> {
				find(popup, JCheckBox.class).setSelected(true);
				find(popup, JButton.class, b -> b.getText().equals("Download")).doClick();
			});
			// The finished download shows up in the main window as a text field reading Seasons.
			until(() -> find(ui.getContentPane(), JTextField.class, t -> t.getText().equals("Seasons")) != null);
			assertEquals(10, target.list().length);
		} finally {
			FileUtils.deleteDirectory(target);
			ui.dispose();
		}
	}

	@Test
	void offlineListIsTheConnectionError() throws Exception {
		// Nothing is expected to listen on port 1, so the request fails. getList then gives back a
		// map with an ERROR key instead of throwing.
		assertTrue(website.getList("http://localhost:1/box/data/corpora/").containsKey("ERROR"));
	}

	@Test
	void crawlsLinkedPagesToTwoLevels() throws Exception {
		Path corpusDir = dir.resolve("web");
		ProgressDialog progress = new ProgressDialog(null, "crawl");
		// The start page is /web/index.html, reached by replacing /box in the base URL. The 2 is
		// the link depth the test name refers to.
		new CorpusFromWebResourceWorker("web", List.of(HTMLReader.LANCSBOX_URL.replace("/box", "/web/index.html")), false, 2, 100,
				null, progress, dir.resolve("crawl.log"), corpusDir).doInBackground();
		progress.dispose();
		String[] files = corpusDir.toFile().list();
		// Sorted so that the assertions see the files in name order, whatever order the folder
		// listing gives.
		Arrays.sort(files);
		assertEquals(4, files.length); // the minutes page is a third level
		assertTrue(files[0].endsWith("__New_rules_for_the_water_tanks.txt"), Arrays.toString(files));
		assertTrue(Files.readString(corpusDir.resolve(files[0])).contains("Members may fill two cans"));
	}

	/**
	 * One table row per text. Only the fourth column, the relative frequency as a float, varies;
	 * the file name, token count and frequency are fixed.
	 */
	private static DefaultTableModel whelk(double... relFreqs) {
		DefaultTableModel model = new DefaultTableModel(new String[] {"File", "Tokens", "Frequency", "Relative frequency per 10k"}, 0);
		for (double f : relFreqs) model.addRow(new Object[] {"f", 100, 1, (float) f});
		return model;
	}

	@Test
	void kwicComparisonIsWelchTTest() {
		// The means are 2.775 and 0.74 and the variances 1.169 and 0.103. So t = 2.035 / √(1.169/4
		// + 0.103/5) ≈ 2.035 / 0.559 ≈ 3.638, and the Welch degrees of freedom come to 3.425. With
		// 4 and 5 texts, the server's compare cannot pair the results.
		String html = website.postTtestData(whelk(1.5, 2.5, 3.0, 4.1), whelk(0.5, 0.7, 1.2, 0.4, 0.9), false, "A", "B",
				new SearchTerm("rain"), new SearchTerm("sun"));
		assertTrue(html.contains("<i>t</i>(3.425) = 3.638, <i>p</i> = 0.029"), html);
	}

	@Test
	void whelkStatisticsDescribeTheTexts() {
		// Sorted, the values are 0, 1.5, 2.5, 3.0 and 4.1, so the median is 2.5. The mean of 2.22,
		// a sample SD of about 1.555 and t(4) ≈ 2.776 give a half-width of 1.93, hence 0.290 to
		// 4.150.
		String html = website.postSingleStat(whelk(1.5, 2.5, 3.0, 4.1, 0), "Seasons", new SearchTerm("rain"));
		assertTrue(html.contains("Median</th><td>2.500") && html.contains("0.290 to 4.150"), html);
	}
}
