// Over the k files (parts) of the corpus: f_i = frequency of the item in file i, n_i = size of
// file i, F = sum of f_i, S = sum of n_i, r_i = f_i / n_i * 10000 (relative frequency per 10k).
_parts = (files ?: []).findAll { it != null && it.n() > 0 }
_sizes = _parts.collect { (double) it.n() }
_total = _sizes.sum() ?: 0.0d
// mean and population standard deviation of r_i
_meanSd = { w ->
	int k = _parts.size()
	if (k == 0) {
		return null
	}
	def r = (0..<k).collect { _parts[it].get(w) * 10000.0d / _sizes[it] }
	double mean = r.sum() / k
	[mean, Math.sqrt(r.sum { (it - mean) * (it - mean) } / k)]
}
// CV = SD / mean
measure = { w -> def m = _meanSd(w); (m == null || m[0] == 0) ? null : m[1] / m[0] }
