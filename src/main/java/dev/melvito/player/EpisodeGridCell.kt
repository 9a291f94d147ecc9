package dev.melvito.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Movie
import dev.melvito.vod.Site

/** Cell content for the episode grid: a row, a still card or a plain tile, depending on the layout. */
class EpisodeGridCell(
    private val items: List<Int>,
    private val episodes: List<Episode>,
    private val currentIndex: Int?,
    private val entry: WatchEntry?,
    private val line: Line,
    private val rows: Boolean,
    private val model: CatalogModel,
    private val player: PlaybackModel,
    private val site: Site,
    private val movie: Movie,
    private val li: Int,
    private val stills: Boolean,
    private val unplayable: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Items hold indices into episodes, not episodes themselves.
        val epIndex = items[index]
        val ep = episodes[epIndex]
        val playing = currentIndex == epIndex
        // Only marked as finished on the watched line, and never while it is the one playing
        val done = entry?.let { it.lineName == line.name && epIndex in it.finished } == true && !playing
        // Progress shows only on the playing episode, and is 0 when there is no entry.
        val fraction = if (playing) entry?.fraction ?: 0f else 0f
        // Remembered per episode and target so the click lambda stays the same across
        // recompositions. A change in any key builds a new one.
        val onClick = remember(player, site, movie, li, epIndex) {
            EpisodeItemPlay(epIndex, player, site, movie, li, unplayable)
        }
        if (rows) {
            // An episode with no still passes an empty string.
            EpisodeRow(model, ep.title, episodeStill(ep.url).orEmpty(), playing, done, fraction, onClick)
        } else if (stills) {
            EpisodeCard(model, ep.title, episodeStill(ep.url).orEmpty(), playing, done, fraction, onClick)
        } else {
            EpisodeTile(ep.title, playing, done, fraction, onClick)
        }
    }
}
