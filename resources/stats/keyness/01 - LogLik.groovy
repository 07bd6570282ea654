// log-likelihood keyness: a = frequency in the target (inner), b = in the reference (outer),
// c, d = sizes of the two lists; E1 = c * (a + b) / (c + d), E2 = d * (a + b) / (c + d);
// LL = 2 * (a * ln(a / E1) + b * ln(b / E2)), negative when the item is relatively more frequent
// in the reference
measure = { w ->
	double a = inner.get(w), b = outer.get(w), c = inner.n(), d = outer.n()
	if (c == 0 || d == 0) {
		return null
	}
	double e1 = c * (a + b) / (c + d), e2 = d * (a + b) / (c + d)
	double ll = 2 * (xlnx(a, e1) + xlnx(b, e2))
	a / c < b / d ? -ll : ll
}
