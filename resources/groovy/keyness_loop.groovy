// Loop of the keyness statistics (stats/keyness): runs once for each item of "all" (target and
// reference together). Every value goes into "stats"; the threshold decides the list the item
// joins: it returns positive, negative or lock (the lists bound by model/keywords/Keywords), or
// null for none. A threshold returning true sorts by sign: above 0 positive, below 0 negative,
// 0 lock.
def _items = all.keys()
while (_items.hasNext()) {
	w = _items.next()
	o11 = inner.get(w)
	o21 = outer.get(w)
	c1 = all.get(w)
	def _value = measure(w)
	if (_value != null && !Double.isNaN((double) _value) && !Double.isInfinite((double) _value)) {
		s = (double) _value
		stats.put(w, s)
		def _group = threshold()
		if (_group instanceof List) {
			_group.add(w)
		} else if (_group) {
			(s > 0 ? positive : (s < 0 ? negative : lock)).add(w)
		}
	}
	_progressListener?.incrementProgress()
}
