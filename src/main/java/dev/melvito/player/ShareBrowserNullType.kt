package dev.melvito.player

/**
 * Gives every entry the content type null, so all entries share one content type.
 */
internal object ShareBrowserNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
