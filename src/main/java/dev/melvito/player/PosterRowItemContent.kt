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
import dev.melvito.vod.Movie

/**
 * Draws one share entry as a poster card of width card that opens detail under share.
 */
class PosterRowItemContent(private val items: List<ShareEntry>,
                                              private val card: Dp,
                                              private val catalog: CatalogModel,
                                              private val share: Share) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var changed = changed
        // Scope bits in mask 6: 4 marks changed, 2 unchanged. Index bits in mask 48: 32 changed,
        // 16 unchanged.
        if (changed and 6 == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // Skips only when scope and index are both unchanged and the composer allows skipping.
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
        val entry = items[index]
        val `$composer`: Composer = composer
        `$composer`.startReplaceGroup(-424790712)
        // Only path, name and poster come from the entry. The other fields are empty strings and
        // an empty list.
        val movie = Movie(entry.path, entry.name, "", entry.poster, "", "", emptyList())
        Box(Modifier.width(card)) {
            // Movie is rebuilt on every pass, so the remembered action is kept only while the new
            // movie equals the previous one.
            PosterCard(
                catalog,
                movie,
                null,
                null,
                onClick = remember(catalog, share, movie) { PosterRowDetailAction(catalog, share, movie) }
            )
        }
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
