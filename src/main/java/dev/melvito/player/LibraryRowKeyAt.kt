/*
 * Turns a per-item key function into a lookup by list position.
 */
package dev.melvito.player

class LibraryRowKeyAt(private val key: Function1<LibraryItem, Any?>, private val items: List<LibraryItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
