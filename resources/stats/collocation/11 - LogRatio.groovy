// log ratio = log2((O11 / R1) / (O21 / R2)), with 0.5 for an O21 of 0
measure = { w ->
	def t = table(w)
	double o21 = t.o21 > 0 ? t.o21 : 0.5d
	log2((t.o11 / t.r1) / (o21 / t.r2))
}
