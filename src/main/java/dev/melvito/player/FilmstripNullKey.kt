package dev.melvito.player

// Default item lambda for the filmstrip: yields `null` for every item.
val FilmstripNullKey: (Any?) -> Any? = { null }
