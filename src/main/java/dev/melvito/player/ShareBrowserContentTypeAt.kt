/*
 * Adapts a per-item content-type function to a lookup by index into items.
 */
package dev.melvito.player

internal class ShareBrowserContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
