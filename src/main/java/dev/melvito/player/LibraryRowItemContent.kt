/*
 * Draws one library item as a card at a given list position. It looks up the item by index in the
 * captured list and hands the shared catalog, share and card size through to LibraryCard.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

class LibraryRowItemContent(private val items: List<LibraryItem>,
                            private val catalog: CatalogModel,
                            private val share: Share,
                            private val card: Dp) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy item scope goes unused, and an index outside the list throws.
        LibraryCard(catalog, share, items[index], card)
    }
}
