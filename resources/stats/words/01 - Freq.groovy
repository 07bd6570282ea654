// absolute frequency of the item in the corpus (or word list)
measure = { w -> inner.get(w) }
