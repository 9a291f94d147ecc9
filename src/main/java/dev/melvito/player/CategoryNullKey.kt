package dev.melvito.player

// Default item lambda: yields `null` for every item.
val CategoryNullKey: (Any?) -> Any? = { null }
