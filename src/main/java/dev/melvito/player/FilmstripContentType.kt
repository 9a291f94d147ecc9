package dev.melvito.player

/** Maps a list index to the content type of the entry at that index. */
class FilmstripContentType(private val contentType: (WatchEntry) -> Any?, private val items: List<WatchEntry>) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is ever called.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
