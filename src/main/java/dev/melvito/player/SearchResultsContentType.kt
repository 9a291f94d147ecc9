/*
 * Adapts a per-item content type function to a per-index one by looking up items[index].
 */
package dev.melvito.player

public class SearchResultsContentType<K: Any?> constructor(
    private val contentType: (K)-> Any?,
    private val items: List<K>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
