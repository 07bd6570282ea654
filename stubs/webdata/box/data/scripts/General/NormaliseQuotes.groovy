/*
 * Pre-processing script: normalises quotation marks, apostrophes, dashes and spacing
 * in the text before it is tokenised.
 */
public void runBefore() {
	text = text.replaceAll("[\u2018\u2019\u201B\u2032]", "'")
	text = text.replaceAll("[\u201C\u201D\u201F\u2033]", "\"")
	text = text.replaceAll("[\u2013\u2014]", "-")
	text = text.replaceAll("[ \t]+", " ")
}
