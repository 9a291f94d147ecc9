package dev.melvito.player

/**
 * Gives every item the content type null, so all items share one content type.
 */
internal object LibraryViewNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
