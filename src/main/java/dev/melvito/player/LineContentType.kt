package dev.melvito.player

import dev.melvito.vod.Line

/**
 * Content type callback for the line list; always returns null.
 */
class LineContentType(
    private val items: List<Line>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Item is read only so an out-of-range index still fails; no content type is used.
    items[index]
    return null
  }
}
