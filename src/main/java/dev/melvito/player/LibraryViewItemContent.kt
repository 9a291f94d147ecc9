package dev.melvito.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class LibraryViewItemContent(
    private val items: List<*>,
    private val catalog: CatalogModel,
    private val share: Share,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Every element must be a LibraryItem; any other element throws ClassCastException here.
        @Suppress("UNCHECKED_CAST") val item = items[i] as LibraryItem
        LibraryCard(catalog, share, item)
    }
}
