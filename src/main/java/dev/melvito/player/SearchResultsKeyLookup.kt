/*
 * Turns a per-item key function into a per-index one by reading items[index].
 */
package dev.melvito.player

public class SearchResultsKeyLookup<T> constructor(
    private val key: (T)-> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
