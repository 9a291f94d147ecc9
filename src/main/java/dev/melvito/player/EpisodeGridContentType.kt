/*
 * Turns an item-based content-type lambda into an index-based one over items.
 */
package dev.melvito.player

class EpisodeGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
