/*
 * Maps a list position to the content type of the share entry stored there.
 */
package dev.melvito.player

class PosterRowContentTypeAt(private val contentType: Function1<ShareEntry, Any?>,
                     private val items: List<ShareEntry>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
