// Runs once for each item of "inner" (collocates in the window; the corpus list for word
// frequency and dispersion). Values that pass the threshold are put in "stats"; a measure with a
// second, directional value sets "bi", which is kept alongside.
def _items = inner.keys()
while (_items.hasNext()) {
	w = _items.next()
	o11 = inner.get(w)
	c1 = all.get(w)
	bi = null
	def _value = measure(w)
	if (_value != null && !Double.isNaN((double) _value) && !Double.isInfinite((double) _value)) {
		s = (double) _value
		if (threshold()) {
			stats.put(w, s)
			if (bi != null) {
				stats.putBi(w, (double) bi)
			}
		}
	}
	_progressListener?.incrementProgress()
}
out.println(stats.getSize() + " of " + inner.types() + " items passed the threshold")
