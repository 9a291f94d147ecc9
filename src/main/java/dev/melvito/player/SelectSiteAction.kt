package dev.melvito.player

import androidx.compose.runtime.MutableState

// Selects this shelf's site as the active site filter.
internal class SelectSiteAction(val shelf: Shelf, val siteFilter: MutableState<String>) :
    Function0<Unit> {
    override fun invoke() {
        // The key is stored, not the name, so it matches the selection check in SearchTabItem.
        siteFilter.value = shelf.site.key
    }
}
