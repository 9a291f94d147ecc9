package dev.melvito.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Movie

/**
 * Draws one share/movie pair in a lazy row. The index must be within items, else items[index]
 * throws.
 */
class ShareHitsItemContent(
    private val items: List<Pair<Share, Movie>>,
    private val wide: Boolean,
    private val catalog: CatalogModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var changed = changed
        // If the caller gave no state for scope (mask 6), ask the composer: 4 marks changed, 2
        // unchanged.
        if (changed and 6 == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // Index gets the same treatment in mask 48: 32 marks changed, 16 unchanged.
        if (changed and 48 == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // Skips only when both scope and index are marked unchanged and the composer allows
        // skipping.
        if (changed and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                changed,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        val (share, movie) = items[index]
        val `$composer`: Composer = composer
        `$composer`.startReplaceGroup(-911607116)
        // Wide rows use 140dp cards, others 112dp.
        val width: Dp = if (wide) 140F.dp else 112F.dp
        Box(Modifier.width(width)) {
            // The click action is remembered against catalog, share and movie, so it is rebuilt
            // only when one of them changes.
            PosterCard(
                catalog,
                movie,
                share.name,
                null,
                onClick = remember(catalog, share, movie) { ShareHitsDetailAction(catalog, share, movie) }
            )
        }
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
