/*
 * Renders one selectable pill for a site–movie pair, labelled with the site name and, when its
 * health entry is ok, its latency.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.melvito.vod.Movie
import dev.melvito.vod.Site

class EpisodeHeadItem(
    private val items: List<Pair<Site, Movie>>,
    private val model: CatalogModel,
    private val selectedSite: Site,
    private val selectedMovie: Movie,
) {
  @Composable
  fun LazyItemScope.invoke(i: Int) {
    val (site, movie) = items[i]
    val h = model.health[site]
    // A missing or failing health entry gives null, so the label is just the site name; for ms =
    // 1249, 1249 / 100 = 12 and 12 / 10.0 = 1.2, so " · 1.2s", truncated rather than rounded.
    val ok = h?.takeIf { it.ok }
    // Latency of a healthy site, in seconds with one decimal.
    val label =
        site.name +
            (ok?.let { " · ${((it.ms / 100L) / 10.0)}s" }
                ?: "")
    val isCurrent = site.key == selectedSite.key && movie.id == selectedMovie.id
    // The remember keys rebuild the callback whenever the pair, the selection or the model
    // changes.
    val nav = remember(site, selectedSite, movie, selectedMovie, model) {
              {
                // Tapping the pair already selected does nothing; any other pair asks the model
                // for its detail.
                if (!(site.key == selectedSite.key && movie.id == selectedMovie.id)) {
                  model.detail(site, movie)
                }
              } }
    Pill(label, isCurrent, nav)
  }
}
