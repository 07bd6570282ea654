// delta P = O11 / R1 - O21 / R2 (the collocate given the node); the other direction,
// O11 / C1 - O12 / C2 (the node given the collocate), is kept as the second value
measure = { w ->
	def t = table(w)
	bi = t.o11 / t.c1 - t.o12 / t.c2
	t.o11 / t.r1 - t.o21 / t.r2
}
