package dev.melvito.player

/**
 * Returns null for every entry, so the grid falls back to position-based keys.
 */
internal object ShareBrowserDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
