/*
 * Maps an index to its key by passing items[index] to key.
 */
package dev.melvito.player

internal class ShareHitsItemKey(val key: (Any?) -> Any, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
