package dev.melvito.player

import dev.melvito.vod.Movie
import dev.melvito.vod.Site

/** The selected movie on its site, with loading and error state and the alternative sources found. */
data class Selection(val site: Site, val movie: Movie, val busy: Boolean = true,
                     val error: Int? = null,
  val sources: List<Pair<Site, Movie>> = emptyList())
