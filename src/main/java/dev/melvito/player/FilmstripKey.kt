package dev.melvito.player

/** Maps a list index to the key of the entry at that index. */
class FilmstripKey(private val key: (WatchEntry) -> Any?, private val items: List<WatchEntry>) : (Int) -> Any? {
    /**
     * An index outside items throws before key is ever called.
     */
    override fun invoke(i: Int) = key(items[i])
}
