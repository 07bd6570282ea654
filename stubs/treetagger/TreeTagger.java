/*
 * Stand-in for the TreeTagger program (bin/tree-tagger), the part-of-speech tagger and
 * lemmatiser that the program runs through tt4j (model/load/TreeTagger.java). The real
 * tagger is not available here, so this small program takes its place and speaks the same
 * protocol:
 *
 *   tree-tagger {-quiet} {-no-unknown} {-sgml} {-token} {-lemma} <model> {<input> {<output>}}
 *
 * It reads one token a line (standard input by default), echoes SGML lines such as
 * <This-is-the-start-of-the-text /> when -sgml is given, and answers every token with
 * token<TAB>POS<TAB>lemma (the token and lemma columns only with -token and -lemma), flushing
 * each line at once.
 *
 * The model is a UTF-8 text file (not a real TreeTagger parameter file) with four sections:
 *   [lexicon]   word<TAB>tag<TAB>lemma{<TAB>tag<TAB>lemma}
 *   [patterns]  regex<TAB>tag<TAB>lemma-rule{<TAB>tag<TAB>lemma-rule}
 *   [suffixes]  suffix<TAB>tag<TAB>lemma-rule{<TAB>tag<TAB>lemma-rule}
 *   [context]   regex over the previous tag<TAB>regex over the preferred tag
 * plus a "default<TAB>tag" line. A word is looked up in the lexicon (as written, then in lower
 * case unless it is all capitals), else the first matching pattern, else the longest matching
 * suffix, else the default tag. When an entry has several readings, the first context rule
 * whose regex matches the previous tag picks the first reading it prefers; otherwise the first
 * reading is used. A lemma rule is "=" (the word itself), "-N" or "-N+text" (drop N final
 * letters and add text) or any other literal. Words not in the lexicon get the lemma
 * "<unknown>" unless -no-unknown is given.
 */

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TreeTagger {

	private final Map<String, String[]> lexicon = new HashMap<>();
	private final List<Pattern> patterns = new ArrayList<>();
	private final List<String[]> patternReadings = new ArrayList<>();
	private final Map<String, String[]> suffixes = new HashMap<>();
	private final List<Pattern[]> context = new ArrayList<>();
	private int longestSuffix = 0;
	private String defaultTag = "NN";
	private String previousTag = "SENT";

	public TreeTagger(String modelPath) throws IOException {
		String section = "";
		for (String line : Files.readAllLines(Paths.get(modelPath), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line;
				continue;
			}
			String[] fields = line.split("\t");
			if (fields[0].equals("default")) {
				defaultTag = fields[1];
			} else if (section.equals("[context]")) {
				context.add(new Pattern[] { Pattern.compile(fields[0]), Pattern.compile(fields[1]) });
			} else if (fields.length < 3 || fields.length % 2 == 0) {
				throw new IOException("bad model line: " + line);
			} else if (section.equals("[lexicon]")) {
				lexicon.put(fields[0], fields);
			} else if (section.equals("[patterns]")) {
				patterns.add(Pattern.compile(fields[0]));
				patternReadings.add(fields);
			} else if (section.equals("[suffixes]")) {
				suffixes.put(fields[0], fields);
				longestSuffix = Math.max(longestSuffix, fields[0].length());
			}
		}
	}

	/**
	 * Returns {tag, lemma, known} for a word; known is null when the word is not in the lexicon
	 * and its tag and lemma were guessed.
	 */
	public String[] tag(String word) {
		String[] entry = lexicon.get(word);
		if (entry == null && (word.length() == 1 || !word.equals(word.toUpperCase()))) {
			entry = lexicon.get(word.toLowerCase());
		}
		if (entry != null) {
			int reading = choose(entry);
			return remember(entry[reading], entry[reading + 1], true, word);
		}
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).matcher(word).matches()) {
				String[] readings = patternReadings.get(i);
				int reading = choose(readings);
				return remember(readings[reading], readings[reading + 1], false, word);
			}
		}
		String lower = word.toLowerCase();
		for (int length = Math.min(longestSuffix, lower.length() - 1); length > 0; length--) {
			String[] readings = suffixes.get(lower.substring(lower.length() - length));
			if (readings != null) {
				int reading = choose(readings);
				return remember(readings[reading], readings[reading + 1], false, word);
			}
		}
		return remember(defaultTag, "=", false, word);
	}

	/** index of the reading (tag, lemma pair) that the previous tag prefers, else the first */
	private int choose(String[] readings) {
		for (Pattern[] rule : context) {
			if (rule[0].matcher(previousTag).matches()) {
				for (int i = 1; i < readings.length; i += 2) {
					if (rule[1].matcher(readings[i]).matches()) {
						return i;
					}
				}
			}
		}
		return 1;
	}

	private String[] remember(String tag, String lemmaRule, boolean known, String word) {
		previousTag = tag;
		String lemma = lemmaRule;
		if (!known) {
			lemma = applyRule(lemmaRule, word);
		}
		return new String[] { tag, lemma, known ? "known" : null };
	}

	private static String applyRule(String rule, String word) {
		if (rule.equals("=")) {
			return word;
		}
		if (rule.matches("-[0-9]+(\\+.*)?")) {
			int plus = rule.indexOf('+');
			int drop = Integer.parseInt(plus < 0 ? rule.substring(1) : rule.substring(1, plus));
			String add = plus < 0 ? "" : rule.substring(plus + 1);
			return word.substring(0, Math.max(0, word.length() - drop)).toLowerCase() + add;
		}
		return rule;
	}

	private static boolean isSgml(String line) {
		return line.startsWith("<") && line.endsWith(">");
	}

	public static void main(String[] args) throws IOException {
		boolean quiet = false, noUnknown = false, sgml = false, token = false, lemma = false;
		List<String> files = new ArrayList<>();
		for (String arg : args) {
			switch (arg) {
			case "-quiet": quiet = true; break;
			case "-no-unknown": noUnknown = true; break;
			case "-sgml": sgml = true; break;
			case "-token": token = true; break;
			case "-lemma": lemma = true; break;
			default:
				// This stub accepts only the five options above and exits with status 1 on any
				// other option, whereas the real tree-tagger also accepts further options such as
				// -prob and -threshold.
				if (arg.startsWith("-")) {
					System.err.println("tree-tagger: unknown option " + arg);
					System.exit(1);
				}
				files.add(arg);
			}
		}
		if (files.isEmpty()) {
			System.err.println("usage: tree-tagger {-quiet} {-no-unknown} {-sgml} {-token} {-lemma} <model> {<input> {<output>}}");
			System.exit(1);
		}
		TreeTagger tagger = new TreeTagger(files.get(0));
		if (!quiet) {
			System.err.println("\treading parameters ... " + tagger.lexicon.size() + " words in the lexicon");
		}
		InputStream in = files.size() > 1 ? new FileInputStream(files.get(1)) : System.in;
		OutputStream outStream = files.size() > 2 ? new FileOutputStream(files.get(2)) : System.out;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			String word = line.trim();
			if (word.isEmpty()) {
				continue;
			}
			if (sgml && isSgml(word)) {
				out.println(word);
				tagger.previousTag = "SENT";
			} else {
				String[] result = tagger.tag(word);
				StringBuilder answer = new StringBuilder();
				if (token) {
					answer.append(word).append('\t');
				}
				answer.append(result[0]);
				if (lemma) {
					// With -no-unknown this stub prints the lemma guessed by the pattern, suffix
					// or default rule. That lemma differs from the word when a rule drops letters
					// or is a literal. The real tagger prints the token itself in place of
					// <unknown>.
					answer.append('\t').append(result[2] != null || noUnknown ? result[1] : "<unknown>");
				}
				out.println(answer);
			}
			out.flush();
		}
		out.close();
	}
}
