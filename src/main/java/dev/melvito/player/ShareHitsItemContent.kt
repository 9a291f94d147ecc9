/*
 * Draws one search hit as a poster card labelled with its share's name. Each list entry pairs the
 * share with its movie, and a click opens that movie's detail within that share.
 */
package dev.melvito.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Movie

class ShareHitsItemContent(
    private val items: List<Pair<Share, Movie>>,
    private val wide: Boolean,
    private val catalog: CatalogModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (share, movie) = items[index]
        // A wide layout gives 140 dp cards, and any other layout gives 112 dp cards.
        val width: Dp = if (wide) 140.dp else 112.dp
        Box(Modifier.width(width)) {
            PosterCard(
                catalog,
                movie,
                share.name,
                null,
                onClick = remember(catalog, share, movie) { OpenShareDetail(catalog, share, movie) }
            )
        }
    }
}
