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
		GCTokenizer tokenizer = new GCTokenizer(file, "Chinese", CorporaTabPanel.DEFAULT_WORDSPLIT_CHARS,
				CorporaTabPanel.DEFAULT_PUNCTUATION_CHARS, false, true, false);
		List<String> words = new ArrayList<>();
		Token token;
		while ((token = tokenizer.readToken()) != null) {
			words.add(token.getType());
		}
		tokenizer.close();
		assertEquals(List.of("我", "来到", "北京", "清华大学"), words);
	}
}
