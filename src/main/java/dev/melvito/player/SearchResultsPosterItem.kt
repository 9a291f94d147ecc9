/*
 * Renders one search-result poster. Each index carries its own shelf and movie, so the progress
 * lookup, sampling and opening all use that item's shelf. The card ratio comes from the landscape
 * flag.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.melvito.vod.Movie

class SearchResultsPosterItem constructor(
    private val items: List<Pair<Shelf, Movie>>,
    private val catalog: CatalogModel,
    private val player: PlaybackModel,
    private val landscape: Boolean,
    private val shapes: ArtShapes,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val (shelf, movie) = items[i]
        val progress = player.store.entry(shelf.site.key, movie.id)?.fraction
        // 16:9 for landscape art, 2:3 for portrait posters.
        val ratio = if (landscape) LANDSCAPE else PORTRAIT
        // Remembered per shelf, so results from different shelves each get their own sampler
        // instance.
        val sampler = remember(shapes, shelf) { ShelfSampler(shapes, shelf) }
        // Rebuilt when the movie in this slot changes, so a click opens the movie currently shown.
        val open = remember(catalog, shelf, movie) { ShelfDetailOpener(catalog, shelf, movie) }
        PosterCard(
            catalog,
            movie,
            null,
            progress = progress,
            ratio = ratio,
            onSample = sampler,
            onClick = open,
        )
    }
}
