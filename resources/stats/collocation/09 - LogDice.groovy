// logDice = 14 + log2(2 * O11 / (R1 + C1))
measure = { w -> def t = table(w); 14 + log2(2 * t.o11 / (t.r1 + t.c1)) }
