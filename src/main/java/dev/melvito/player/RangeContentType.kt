package dev.melvito.player

/**
 * Content type callback for the range list; always returns null.
 */
class RangeContentType(private val items: List<List<Int>>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Item is read only so an out-of-range index still fails; no content type is used.
    items[index]
    return null
  }
}
