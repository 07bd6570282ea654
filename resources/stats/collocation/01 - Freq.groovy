// collocation frequency: O11
measure = { w -> table(w).o11 }
