/*
 * Maps a list index to an item key by passing the index and its pair to the given function.
 */
package dev.melvito.player

import dev.melvito.vod.Movie
import dev.melvito.vod.Site

class EpisodeHeadKey(
    private val key: (Int, Pair<Site, Movie>) -> Any,
    private val items: List<Pair<Site, Movie>>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
