// range % = 100 * (files containing the item) / (all files)
measure = { w ->
	def parts = (files ?: []).findAll { it != null }
	parts.isEmpty() ? null : 100.0d * parts.count { it.get(w) > 0 } / parts.size()
}
