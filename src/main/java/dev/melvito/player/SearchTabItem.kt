package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Site chip for one search shelf: site name with its hit count, selected when it is the active
// filter, with a busy or error indicator.
internal class SearchTabItem(val items: List<Shelf>, val siteFilter: MutableState<String>) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Work is skipped only when both scope and index are known unchanged and the composer
        // permits skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321, dirty, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        val shelf = items[index]
        composer.startReplaceGroup(-519508180)
        sourceInformation(composer, "C*351@23833L27,351@23726L504:HomeScreens.kt#8pq53v")
        // Two spaces separate name and count, and the count is dropped for an empty shelf. For
        // example, site "A" with 12 hits reads "A  12".
        val name = shelf.site.name + (if (shelf.movies.isNotEmpty()) "  " + shelf.movies.size else "")
        // Selection compares site keys, which is the same value SelectSiteAction writes.
        val selected = siteFilter.value == shelf.site.key
        sourceInformationMarkerStart(composer, -570944710, "CC(remember):HomeScreens.kt#9igjgp")
        // siteFilter is compared by equality while shelf is compared by instance, so a new shelf
        // object always rebuilds the callback.
        val selectChanged = composer.changed(siteFilter) or composer.changedInstance(shelf)
        var selectAction = composer.rememberedValue()
        if (selectChanged || selectAction == Composer.Companion.Empty) {
            selectAction = SelectSiteAction(shelf, siteFilter)
            composer.updateRememberedValue(selectAction)
        }
        val onSelect = selectAction as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        // A busy shelf shows the busy indicator even if it also has an error. There is no
        // indicator when it is neither busy nor failed.
        GlassChip(
            name,
            selected,
            onSelect,
            null,
            true,
            if (shelf.busy) `ComposableSingletons$HomeScreensKt`.`lambda$916979519`
            else if (shelf.error != null) `ComposableSingletons$HomeScreensKt`.`lambda$_102464074`
            else null,
            composer,
            24576,
            8
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
