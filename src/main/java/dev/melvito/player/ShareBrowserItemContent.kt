/*
 * Draws one share entry at a grid index as a poster card. The card's movie joins the entry with
 * title info that the catalog loads asynchronously. ShareBrowserPosterClick decides what a click
 * does.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import dev.melvito.vod.Movie

internal class ShareBrowserItemContent(
    private val items: List<ShareEntry>,
    private val catalog: CatalogModel,
    private val share: Share,
    private val go: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val entry = items[i]
        val path = entry.path
        // Remembered with these keys, so the producer is rebuilt only when catalog, share or entry
        // changes.
        val known = remember(catalog, share, entry) { ShareBrowserKnownTitle(catalog, share, entry) }
        // Starts as null and becomes the catalog's folder info. The producer relaunches when path
        // changes.
        val info by produceState<TitleInfo?>(null, path, known)
        // Until info arrives, the title is entry.name and the year is empty. An empty entry poster
        // falls back to info's poster, then to "".
        val movie = Movie(
            path, info?.title ?: entry.name, info?.year ?: "",
            entry.poster.ifEmpty { info?.poster ?: "" }, "", "", emptyList()
        )
        // Remembered with these keys, so the card gets the same click handler across
        // recompositions while these inputs stay the same.
        val onClick = remember(entry, catalog, share, go) {
            ShareBrowserPosterClick(entry, catalog, share, go)
        }
        PosterCard(catalog, movie, null, null, onClick = onClick)
    }
}
