/*
 * Writes a short UTF-8 file into a per-test temporary folder, reads it back token by token through
 * GCTokenizer and compares the token types. One case is Chinese with segmentation on, the other
 * English text with an s element around some of the words.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;
import uk.ac.obtero.cass.lancsbox.model.Token;

class GCTokenizerTest {

	@TempDir
	Path dir;

	@Test
	void chineseLineIsSegmentedIntoWordsInTextOrder() throws Exception {
		File file = dir.resolve("zh.txt").toFile();
		Files.write(file.toPath(), "我来到北京 清华大学".getBytes(StandardCharsets.UTF_8));
		assertEquals(List.of("我", "来到", "北京", "清华大学"), words(file, "Chinese", true));
	}

	@Test
	void markupWhoseAttributesAreSplitIntoWordsIsLeftOut() throws Exception {
		File file = dir.resolve("s.txt").toFile();
		Files.write(file.toPath(), "<s n=\"1\" id=\"a\">The cat</s>\nsat\n".getBytes(StandardCharsets.UTF_8));
		// The tag and its n and id attributes give no tokens, and "The" comes back as the
		// lowercase type "the".
		assertEquals(List.of("the", "cat", "sat"), words(file, "English", false));
	}

	/**
	 * Reads until readToken returns null and keeps each token's type in reading order. The
	 * tokenizer is closed only after that end is reached.
	 */
	static List<String> words(File file, String language, boolean isSegment) throws Exception {
		GCTokenizer tokenizer = new GCTokenizer(file, language, CorporaTabPanel.DEFAULT_WORDSPLIT_CHARS,
				CorporaTabPanel.DEFAULT_PUNCTUATION_CHARS, false, isSegment, false);
		List<String> words = new ArrayList<>();
		Token token;
		while ((token = tokenizer.readToken()) != null) {
			words.add(token.getType());
		}
		tokenizer.close();
		return words;
	}
}
