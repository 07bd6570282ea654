// MI3 = log2(O11^3 / E11)
measure = { w -> def t = table(w); log2(t.o11 * t.o11 * t.o11 / t.e11) }
