/*
 * Renders the home-tab poster at grid index i. It reads saved playback progress for the movie on
 * the shelf's site, builds remembered sample and open callbacks, and passes them to PosterCard
 * with the ratio fixed at construction.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.melvito.vod.Movie

class HomeTabPosterItem(
    private val items: List<Movie>,
    private val player: PlaybackModel,
    private val shelf: Shelf,
    private val catalog: CatalogModel,
    private val ratio: Float,
    private val shapes: ArtShapes,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val movie = items[i]
        // Progress is null when the store has no entry for this site key and movie id.
        val progress = player.store.entry(shelf.site.key, movie.id)?.fraction
        // The sampler is rebuilt only when shapes or shelf change, so recompositions reuse the
        // same instance.
        val sampler = remember(shapes, shelf) { ShelfSampler(shapes, shelf) }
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
