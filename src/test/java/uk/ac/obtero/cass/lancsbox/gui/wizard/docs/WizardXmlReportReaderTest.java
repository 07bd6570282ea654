/*
 * Checks that a report's result files are read back titled from the head their generator wrote,
 * and that an unreadable report fails. The first test writes a KWIC result with GeneratorKWIC,
 * writes a report whose filename element points at it, then parses the report and checks the
 * title, the rows and the stored settings.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.docs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardXMLSettings;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorKWIC;

/**
 * A report names its result files; each result is titled from the head its generator wrote.
 */
class WizardXmlReportReaderTest {

	@TempDir
	Path dir;

	@Test
	void resultIsTitledAndSetFromItsHeader() throws Exception {
		WizardXMLSettings settings = new WizardXMLSettings();
		settings.add("corpus", "BNC");
		settings.add("term", "love");
		settings.add("parameters", "L5-R5");
		settings.add("_truncate", "10");
		String result = dir.resolve("text.xml").toString();
		// Writes the result file the report names, with corpus, term and parameters in its head.
		new GeneratorKWIC("BNC", null, List.of("I love it ."), settings).generateXML(result);

		Path report = dir.resolve("report.xml");
		Files.write(report, ("<report><title>T</title><introduction><text>I</text></introduction>"
				+ "<method><data><text>M</text></data></method><results><result><tool>text</tool>"
				+ "<target_tag>line</target_tag><filename>" + result + "</filename></result></results></report>")
				.getBytes(StandardCharsets.UTF_8));
		WizardXmlReportReader reader = new WizardXmlReportReader(report.toString());
		reader.parse();

		// The key joins the report's tool "text" with the head's corpus, term and parameters; the
		// rows are a LINES header and the one line.
		assertEquals(List.of(List.of("LINES"), List.of("I love it .")), reader.results().get("text - Corpus: BNC - Term: love (L5-R5)"));
		assertEquals("L5-R5", reader.getToolSetting("text", "BNC", "love", "parameters"));
		// Although _truncate was set before generating, the reader gives null for it.
		assertNull(reader.getToolSetting("text", "BNC", "love", "_truncate"));
	}

	@Test
	void reportThatCannotBeReadFails() {
		WizardXmlReportReader reader = new WizardXmlReportReader(dir.resolve("missing.xml").toString());
		// Building the reader on a missing path does not throw; only parse does.
		assertThrows(IOException.class, reader::parse);
	}
}
