// relative frequency per 10,000 tokens: freq / N * 10000
measure = { w -> inner.get(w) * 10000.0d / N }
