/*
 * Maps each grid index to the key that key computes for items[index].
 */
package dev.melvito.player

class EpisodeGridKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
