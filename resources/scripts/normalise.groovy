// Tidies text: turns each run of spaces and tabs into one space, trims every line and drops
// blank lines.
// runBefore: on the text of each file before a corpus is built from it (pre-processing).
// runAfter: on each token after tagging; a token without a lemma gets its lower-case form.
// runCL: from the command line, e.g. java ... ObteroBox -normalise IN OUT

String tidy(String s) {
	return s.readLines().collect { it.replaceAll(/[ \t]+/, ' ').trim() }.findAll { !it.isEmpty() }.join('\n') + '\n'
}

public void runBefore() {
	text = tidy(text)
}

public void runAfter(Token t) {
	if (t.getLemma() == null || t.getLemma().isEmpty()) {
		t.setLemma(t.getString().toLowerCase())
	}
}

public void runCL() {
	text = tidy(text)
	autoOutput = true
}
