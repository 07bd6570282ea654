/*
 * Runs the command-line tools through ObteroBox.main on a single file in a temporary input
 * directory and checks what they write to the output directory.
 */
package uk.ac.obtero.cass.lancsbox.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.Encryption;

/**
 * The command-line tools as ObteroBox.main runs them: -tool IN OUT.
 */
class CommandLineToolsTest {

	@TempDir
	Path dir;

	private Path run(String tool, String name, String text) throws Exception {
		// createDirectory fails when the directory already exists, so each test can call run only
		// once; JUnit gives every test a new temporary directory.
		Path in = Files.createDirectory(dir.resolve("in"));
		Path out = Files.createDirectory(dir.resolve("out"));
		Files.write(in.resolve(name), text.getBytes(StandardCharsets.UTF_8));
		ObteroBox.main(new String[] { tool, in.toString(), out.toString() });
		return out;
	}

	@Test
	void encryptWritesEachNonBlankLineEncrypted() throws Exception {
		// The blank line in the middle is dropped, so three input lines give two encrypted ones,
		// and decrypting them gives the original text back.
		Path out = run("-encrypt", "a.txt", "First line\n\nSecond line\n");
		List<String> lines = Files.readAllLines(out.resolve("a.txt.enc"));
		assertEquals(2, lines.size());
		assertNotEquals("First line", lines.get(0));
		assertEquals("First line", Encryption.decrypt(lines.get(0)));
		assertEquals("Second line", Encryption.decrypt(lines.get(1)));
	}

	@Test
	void textExtractsThePlainTextOfAnHtmlFile() throws Exception {
		Path out = run("-text", "page.html",
				"<html><head><title>T</title></head><body><p>Hello <b>plain</b> world</p></body></html>");
		// The output keeps the input file name; the title text must not appear, and the bold tag's
		// text stays part of the sentence.
		String text = String.join("\n", Files.readAllLines(out.resolve("page.html"))).trim();
		assertEquals("Hello plain world", text);
	}

	@Test
	void scriptNameRunsTheRunClOfThatUserScript() throws Exception {
		Path out = run("-normalise", "b.txt", "  Some   text\there \n\n\n  and more  \n");
		// Runs of spaces and tabs collapse to one space, lines are trimmed and blank lines are
		// dropped.
		assertEquals(List.of("Some text here", "and more"), Files.readAllLines(out.resolve("b.txt")));
	}
}
