/*
 * Adapts a per-item key function to a lookup by index into items.
 */
package dev.melvito.player

internal class LibraryViewKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
