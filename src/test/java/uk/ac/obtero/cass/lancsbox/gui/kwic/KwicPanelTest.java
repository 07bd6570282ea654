package uk.ac.obtero.cass.lancsbox.gui.kwic;

import static org.junit.jupiter.api.Assertions.*;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.AdvancedSearchBox;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.SplitTab;
import uk.ac.obtero.cass.lancsbox.gui.popups.AdvancedSearchPopup;
import uk.ac.obtero.cass.lancsbox.model.Corpus;

class KwicPanelTest {

	static GraphCollUI ui;
	static Corpus corpus;
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		dir = Files.createTempDirectory("h9");
		corpus = CorpusFixture.load("h9-kwic-" + System.nanoTime(), new ArrayList<>(List.of(
				CorpusFixture.write(dir, "a.txt", "The cat sat on the mat. The dog saw the cat."),
				CorpusFixture.write(dir, "b.txt", "A cat and a dog ran home. Dogs like cats."),
				CorpusFixture.write(dir, "c.txt", "Nothing here."))), true, CorpusFixture.ENGLISH, false, false);
	}

	@AfterAll
	static void stop() throws Exception {
		corpus.delete();
		ui.dispose();
	}

	static SplitTab openTab(String command) throws Exception {
		click(ui.getContentPane(), command);
		return edt(() -> (SplitTab) GUIUtils.tabPane.getSelectedComponent());
	}

	static void advancedSearch(SplitTab tab, String text, String headword, String pos) throws Exception {
		AdvancedSearchBox box = edt(() -> find(tab, AdvancedSearchBox.class));
		mouse(box, new Point(box.getWidth() - 16, box.getHeight() / 2), MouseEvent.BUTTON1, 1);
		AdvancedSearchPopup fields = edt(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && find(w, AdvancedSearchPopup.class) != null)
					return find(w, AdvancedSearchPopup.class);
			return null;
		});
		assertNotNull(fields);
		edt(() -> {
			box.setText(text);
			fields.setHeadword(headword);
			fields.setPOS(pos);
		});
		click(tab, "search");
	}

	@Test
	void concordance() throws Exception {
		SplitTab tab = openTab("kwic");
		KwicPanel top = (KwicPanel) tab.getSplitPanel().getTop();
		advancedSearch(tab, "", "cat", "");
		until(() -> top.getKwic() != null);
		System.out.println("ROWS " + top.getTable().getRowCount());
		for (int r = 0; r < top.getTable().getRowCount(); r++) {
			StringBuilder sb = new StringBuilder();
			for (int c = 0; c < top.getTable().getColumnCount(); c++) sb.append(top.getTable().getValueAt(r, c)).append(" | ");
			System.out.println(sb);
		}
	}
}
