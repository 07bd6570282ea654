// Frame of every statistic (model/stats/GroovyComparisonShim): this header, then the measure file,
// then the threshold code, then the loop file (loop.groovy, or <set>_loop.groovy for a set that
// has its own), joined into one script.
//
// Bound by the program: stats (StatList to fill), inner, outer, all (FrequencyLists), N, R,
// left, right, corpus, searchTerm, freqByFile, use_adjusted_r, out, _error,
// _progressListener, _progressDialog (plus files for word lists, and positive, negative, lock,
// filesA, filesB ... for keyness).
//
// The measure file sets "measure", a closure taking an item and returning its value (or null to
// leave the item out). The threshold code sets "threshold", a closure that the loop calls with no
// arguments; it can read s (the value), o11 (frequency of the item in "inner") and c1 (frequency
// of the item in "all").

import uk.ac.obtero.cass.lancsbox.model.*

double log2(double x) {
	return Math.log(x) / Math.log(2.0d)
}

// x * ln(x / e), taken as 0 when x is 0 (the limit), as log-likelihood needs
double xlnx(double x, double e) {
	return (x > 0 && e > 0) ? x * Math.log(x / e) : 0.0d
}

// the 2x2 contingency table of an item w in the collocation window:
// o11 = w in the window, r1 = node count (times the window size when use_adjusted_r is set),
// c1 = w in the corpus, n = N; expected values e11 .. e22
Map table(String w) {
	double o11 = inner.get(w)
	double r1 = use_adjusted_r ? (double) R * (left + right) : (double) R
	double c1 = all.get(w)
	double n = N
	double o12 = r1 - o11, o21 = c1 - o11, o22 = n - r1 - c1 + o11
	double r2 = n - r1, c2 = n - c1
	return [o11: o11, o12: o12, o21: o21, o22: o22, r1: r1, r2: r2, c1: c1, c2: c2, n: n,
			e11: r1 * c1 / n, e12: r1 * c2 / n, e21: r2 * c1 / n, e22: r2 * c2 / n]
}

