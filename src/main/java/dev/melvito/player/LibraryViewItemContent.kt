/*
 * Draws the library item at a grid index as a LibraryCard, giving every card the same catalog and
 * share.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class LibraryViewItemContent(
    private val items: List<LibraryItem>,
    private val catalog: CatalogModel,
    private val share: Share,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        LibraryCard(catalog, share, items[i])
    }
}
