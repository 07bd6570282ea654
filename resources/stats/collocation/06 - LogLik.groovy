// log-likelihood: 2 * sum(Oij * ln(Oij / Eij)) over the four cells, negative when the item
// occurs less often with the node than expected
measure = { w ->
	def t = table(w)
	double ll = 2 * (xlnx(t.o11, t.e11) + xlnx(t.o12, t.e12) + xlnx(t.o21, t.e21) + xlnx(t.o22, t.e22))
	t.o11 < t.e11 ? -ll : ll
}
