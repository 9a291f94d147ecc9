/*
 * Maps a list position to the content type of the library item stored there.
 */
package dev.melvito.player

class LibraryRowContentTypeAt(private val contentType: Function1<LibraryItem, Any?>,
                      private val items: List<LibraryItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
