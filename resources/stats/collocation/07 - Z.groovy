// z-score = (O11 - E11) / sqrt(E11)
measure = { w -> def t = table(w); (t.o11 - t.e11) / Math.sqrt(t.e11) }
