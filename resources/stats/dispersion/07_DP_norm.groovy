// S = sum of the file sizes n_i
_parts = (files ?: []).findAll { it != null && it.n() > 0 }
_sizes = _parts.collect { (double) it.n() }
_total = _sizes.sum() ?: 0.0d
// DP (deviation of proportions) = 0.5 * sum |f_i / F - n_i / S|
_dp = { w ->
	double f = _parts.sum(0.0d) { it.get(w) }
	if (f == 0 || _total == 0) {
		return null
	}
	0.5d * (0..<_parts.size()).sum(0.0d) { Math.abs(_parts[it].get(w) / f - _sizes[it] / _total) }
}
// DP norm = DP / (1 - smallest n_i / S)
measure = { w ->
	def dp = _dp(w)
	double top = _total > 0 ? 1 - _sizes.min() / _total : 0
	(dp == null || top <= 0) ? null : dp / top
}
