// MU = O11 / E11
measure = { w -> def t = table(w); t.o11 / t.e11 }
