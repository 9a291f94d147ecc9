package dev.melvito.player

internal class SearchResultsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Content type is derived from the item at index, which must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
