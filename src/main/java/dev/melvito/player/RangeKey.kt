/*
 * Supplies each range's key from its index and list through the given function.
 */
package dev.melvito.player

class RangeKey(private val key: (Int, List<Int>) -> Any, private val items: List<List<Int>>) :
    (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
