/*
 * Turns a per-item key function into a lookup by list position.
 */
package dev.melvito.player

class PosterRowKeyAt(private val key: Function1<ShareEntry, Any?>, private val items: List<ShareEntry>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
