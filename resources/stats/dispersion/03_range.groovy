// range = number of files (parts) in which the item occurs
measure = { w -> (files ?: []).count { it != null && it.get(w) > 0 } }
