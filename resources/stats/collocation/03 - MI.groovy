// mutual information: MI = log2(O11 / E11)
measure = { w -> def t = table(w); log2(t.o11 / t.e11) }
