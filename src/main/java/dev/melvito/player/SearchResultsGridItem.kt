package dev.melvito.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.melvito.vod.Movie
import dev.melvito.vod.Site

// Grid cell for one group of search hits: a poster card for the group's first hit, using the
// first non-blank poster in the group, labelled with the source count (or the site name when
// there are several results) and showing the first known watch progress of the group.
internal class SearchResultsGridItem(
    val items: List<List<Pair<Site, Movie>>>,
    val catalog: CatalogModel,
    val all: List<Any?>,
    val shapes: ArtShapes,
    val player: PlaybackModel
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val group = items[index]
        // Each group must hold at least one hit, since first() throws on an empty group.
        val primary = group.first()
        val primarySite = primary.first
        val hit = primary.second
        // Only the poster is borrowed from the first hit with a non-blank poster. Title and other
        // fields stay the primary hit's, and the hit is unchanged when every poster is blank.
        val enriched = (group
            .firstNotNullOfOrNull { if (it.second.poster.isNotBlank()) it else null })
            ?.let { peer -> hit.copy(poster = peer.second.poster) } ?: hit
        // A merged group shows "n sources". A lone hit is labelled with its site only when the
        // whole result list has more than one entry, and otherwise gets no label.
        val overlay = if (group.size > 1) {
            stringResource(R.string.n_sources, group.size)
        } else if (all.size > 1) {
            primarySite.name
        } else {
            null
        }
        // This is the first saved progress among the group's hits, in group order, and is null
        // when none of them has one.
        val watchFraction = group.firstNotNullOfOrNull { (site, movie) ->
            player.store.entry(site.key, movie.id)?.fraction
        }
        // The callback is rebuilt only when group, shapes or primarySite changes instance.
        // Otherwise PosterCard gets the same object and can skip recomposition.
        val onSelect = remember(group, shapes, primarySite) { GroupSampler(group, shapes, primarySite) }
        // This follows the same rule as the select callback, keyed on catalog and group.
        val open = remember(catalog, group) { GroupOpener(catalog, group) }
        PosterCard(catalog, enriched, overlay, watchFraction, PORTRAIT, onSelect, open)
    }
}
