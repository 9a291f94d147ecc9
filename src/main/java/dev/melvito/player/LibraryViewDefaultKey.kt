package dev.melvito.player

/**
 * Returns null for every item, so the grid falls back to position-based keys.
 */
internal object LibraryViewDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
