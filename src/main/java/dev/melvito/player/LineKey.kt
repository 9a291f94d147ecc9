/*
 * Supplies each line's key by passing its index and Line to the given function.
 */
package dev.melvito.player

import dev.melvito.vod.Line

class LineKey(
    private val key: (Int, Line) -> Any,
    private val items: List<Line>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
