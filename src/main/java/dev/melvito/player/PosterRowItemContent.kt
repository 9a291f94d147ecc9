/*
 * Draws one share entry as a fixed-width poster card at a given list position. Each entry is
 * turned into a Movie so that PosterCard can show it, and a click opens the share detail for that
 * movie.
 */
package dev.melvito.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import dev.melvito.vod.Movie

class PosterRowItemContent(private val items: List<ShareEntry>,
                                              private val card: Dp,
                                              private val catalog: CatalogModel,
                                              private val share: Share) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Only the path, name and poster come from the entry, and the other Movie fields are blank
        // or empty.
        val movie = Movie(entry.path, entry.name, "", entry.poster, "", "", emptyList())
        Box(Modifier.width(card)) {
            PosterCard(
                catalog,
                movie,
                null,
                null,
                onClick = remember(catalog, share, movie) { OpenShareDetail(catalog, share, movie) }
            )
        }
    }
}
