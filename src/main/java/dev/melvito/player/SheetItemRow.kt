/*
 * Renders the lazy-list item at index i as a check row, marked checked when the site's key is in
 * the editor's checked set.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.melvito.vod.Site

class SheetItemRow(val items: List<Site>, val catalog: CatalogModel, val editor: ConfigEditor) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val site = items[i]
        // The remember keys on editor and site, so each recomposition reuses one toggle action per
        // pair.
        SiteCheckRow(catalog, site, site.key in editor.checked, false, remember(editor, site) { ToggleSiteAction(editor, site) })
    }
}
