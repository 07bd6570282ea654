// log ratio keyness = log2((a / c) / (b / d)): a, b = frequency in the target (inner) and the
// reference (outer), c, d = sizes of the two lists; a frequency of 0 counts as 0.5
measure = { w ->
	double a = inner.get(w), b = outer.get(w), c = inner.n(), d = outer.n()
	if (c == 0 || d == 0) {
		return null
	}
	log2(((a > 0 ? a : 0.5d) / c) / ((b > 0 ? b : 0.5d) / d))
}
