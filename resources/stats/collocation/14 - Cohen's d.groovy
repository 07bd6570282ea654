// Cohen's d = (mean1 - mean2) / pooled SD, over the files where the node occurs:
// mean1 = mean relative frequency of the item inside the collocation windows of a file,
// mean2 = mean relative frequency of the item in the rest of that file.
_unit = Corpus.FL.values().find { corpus.getFrequencyList(it).is(all) } ?: Corpus.FL.TOKEN
_samples = []
freqByFile?.each { file, windows ->
	int inside = windows.n()
	int rest = file.getFrequencyList(_unit).n() - inside
	if (inside > 0 && rest > 0) {
		_samples << [windows, file.getFrequencyList(_unit), inside, rest]
	}
}
measure = { w ->
	int k = _samples.size()
	if (k < 2) {
		return null
	}
	def x = _samples.collect { it[0].get(w) / (double) it[2] }
	def y = _samples.collect { (it[1].get(w) - it[0].get(w)) / (double) it[3] }
	double mx = x.sum() / k, my = y.sum() / k
	double vx = x.sum { (it - mx) * (it - mx) } / (k - 1)
	double vy = y.sum { (it - my) * (it - my) } / (k - 1)
	double sd = Math.sqrt((vx + vy) / 2)
	sd > 0 ? (mx - my) / sd : null
}
