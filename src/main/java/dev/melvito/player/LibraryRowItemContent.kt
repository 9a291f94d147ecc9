package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp

/**
 * Draws one library item as a card of width card. The index must be within items.
 */
class LibraryRowItemContent(private val items: List<LibraryItem>,
                            private val catalog: CatalogModel,
                            private val share: Share,
                            private val card: Dp) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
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
        // Returns before the replace group opens, so the start and end calls below always stay
        // paired.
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
        val item = items[index]
        val `$composer`: Composer = composer
        `$composer`.startReplaceGroup(-1949066791)
        LibraryCard(catalog, share, item, card)
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
