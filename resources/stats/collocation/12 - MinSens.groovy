// minimum sensitivity = min(O11 / C1, O11 / R1)
measure = { w -> def t = table(w); Math.min(t.o11 / t.c1, t.o11 / t.r1) }
