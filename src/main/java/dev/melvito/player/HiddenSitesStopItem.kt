/*
 * Renders the hidden-site row at an index with the stop-showing label, and its action calls
 * catalog.health.pin with false for that site.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import dev.melvito.vod.Site

internal class HiddenSitesStopItem(
        private val items: List<Site>,
        private val catalog: CatalogModel,
    ) {
        @Composable
        fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            // The action lambda is remembered per catalog and item, so recompositions reuse one
            // instance until either one changes.
            HiddenRow(
                catalog,
                item,
                stringResource(R.string.stop_showing),
                remember(catalog, item) { { catalog.health.pin(item, false) } },
            )
        }
    }
