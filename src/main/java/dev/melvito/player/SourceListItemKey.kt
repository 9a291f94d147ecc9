/*
 * Adapts a key function of index and alternative into an index-only key.
 */
package dev.melvito.player

/** Key for source alternatives. */
internal class SourceListItemKey(
    private val key: (Int, Alternative) -> Any,
    private val items: List<Alternative>,
) : (Int) -> Any {
    /**
     * The alternative is read from items[i].
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
