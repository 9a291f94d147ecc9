package dev.melvito.player

import dev.melvito.vod.Movie
import dev.melvito.vod.Site

/**
 * Content type callback for the site and movie list; always returns null.
 */
class EpisodeHeadContentType(
    private val items: List<Pair<Site, Movie>>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Item is read only so an out-of-range index still fails; no content type is used.
    items[index]
    return null
  }
}
