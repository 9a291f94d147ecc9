package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Site chip for one search shelf: site name with its hit count, selected when it is the active
// filter, with a busy or error indicator.
internal class SearchTabItem(val items: List<Shelf>, val siteFilter: MutableState<String>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val shelf = items[index]
        // Two spaces separate name and count, and the count is dropped for an empty shelf. For
        // example, site "A" with 12 hits reads "A  12".
        val name = shelf.site.name + (if (shelf.movies.isNotEmpty()) "  " + shelf.movies.size else "")
        // Selection compares site keys, which is the same value SelectSiteAction writes.
        val selected = siteFilter.value == shelf.site.key
        // siteFilter is compared by equality while shelf is compared by instance, so a new shelf
        // object always rebuilds the callback.
        val onSelect = remember(siteFilter, shelf) { SelectSiteAction(shelf, siteFilter) }
        // A busy shelf shows the busy indicator even if it also has an error. There is no
        // indicator when it is neither busy nor failed.
        GlassChip(
            name,
            selected,
            onSelect,
            trailing = if (shelf.busy) ComposableSingletonsHomeScreens.smallSpinner
            else if (shelf.error != null) ComposableSingletonsHomeScreens.errorDot
            else null,
        )
    }
}
