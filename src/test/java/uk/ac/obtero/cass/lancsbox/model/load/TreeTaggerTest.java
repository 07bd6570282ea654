/*
 * Checks part-of-speech tags and lemmas from TreeTagger in two ways. The first is the command
 * line's -tag option, which writes each input file out as tab-separated token, tag and lemma
 * lines. The second is a corpus built by CorpusFactory with english-utf8.par.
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

import uk.ac.obtero.cass.lancsbox.commandline.CommandLineTools;
import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;

/**
 * Tagging through tt4j and the TreeTagger stand-in in stubs/treetagger (the tagger.dir setting).
 */
class TreeTaggerTest {

	@TempDir
	Path dir;

	/**
	 * The in and out folders have fixed names, and Files.createDirectory fails if a folder already
	 * exists, so this helper can run only once per test. The output file keeps the input's name,
	 * a.txt.
	 */
	private List<String> tagFromCommandLine(String text, String... model) throws Exception {
		Path in = Files.createDirectory(dir.resolve("in"));
		Path out = Files.createDirectory(dir.resolve("out"));
		Files.write(in.resolve("a.txt"), text.getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(List.of("-tag", in.toString(), out.toString()));
		// Anything after the two folders, such as a parameter file name, is passed on unchanged.
		args.addAll(List.of(model));
		CommandLineTools.run(args.toArray(new String[0]));
		return Files.readAllLines(out.resolve("a.txt"), StandardCharsets.UTF_8);
	}

	@Test
	void tagCommandWritesTokenPosAndLemmaJoiningClitics() throws Exception {
		List<String> lines = tagFromCommandLine("The cats sat on the mat. She doesn't like blogging about Zorblax 42 times.");
		// Sentence-final punctuation stays on its word ("mat.", "times."). A contraction stays one
		// token, with its tags and its lemmas each joined by |.
		assertEquals(List.of("The\tDT\tthe", "cats\tNNS\tcat", "sat\tVVD\tsit", "on\tIN\ton", "the\tDT\tthe", "mat.\tNN\tmat",
				"She\tPP\tshe", "doesn't\tVVZ|RB\tdo|not", "like\tVV\tlike", "blogging\tVVG\tblog", "about\tIN\tabout",
				"Zorblax\tNP\tzorblax", "42\tCD\t@card@", "times.\tNNS\ttime"), lines);
	}

	@Test
	void unknownModelLeavesTokensUntagged() throws Exception {
		// With an unknown parameter file the tokens are still written, each with empty tag and
		// lemma columns.
		assertEquals(List.of("The\t\t", "cats\t\t"), tagFromCommandLine("The cats", "klingon-utf8.par"));
	}

	@Test
	void corpusLoadedWithTaggingHoldsPosAndLemmas() throws Exception {
		File file = dir.resolve("b.txt").toFile();
		Files.write(file.toPath(), "The dogs have walked home.".getBytes(StandardCharsets.UTF_8));
		// Languages are loaded before the corpus is built.
		Languages.loadLanguages();
		// The nanoTime suffix keeps each run's corpus name unique.
		Corpus corpus = CorpusFactory.getCorpus("test-tagged-" + System.nanoTime(), new ArrayList<>(List.of(file)),
				CorporaTabPanel.DEFAULT_WORDSPLIT_CHARS, CorporaTabPanel.DEFAULT_PUNCTUATION_CHARS, ".?!", true, true, true,
				"english-utf8.par", null, false, false, false);
		try {
			List<String> tagged = new ArrayList<>();
			CorpusFile read = corpus.getFiles()[0];
			// Only the first file's token range is read.
			for (Token t : corpus.getTokens(read.getFirstIndex(), read.getLastIndex())) {
				tagged.add(t.getPos() + " " + t.getLemma());
			}
			// Five words give five entries; the closing full stop adds none in this range.
			assertEquals(List.of("DT the", "NNS dog", "VHP have", "VVN walk", "NN home"), tagged);
		} finally {
			// Deleted in finally, so a failed assertion does not leave the stored corpus behind.
			corpus.delete();
		}
	}
}
