/*
 * Renders the site at each list index as a check row, checked when its key is in the editor's
 * checked set and flagged new when its key is in added.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.melvito.vod.Site

internal class SiteRowItem(
    private val items: List<Site>,
    private val catalog: CatalogModel,
    private val ed: ConfigEditor,
    private val added: Set<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val site = items[index]
        // A tap asks for the opposite of the key's current checked state.
        SiteCheckRow(
            model = catalog,
            site = site,
            checked = site.key in ed.checked,
            isNew = site.key in added,
        ) { ed.setSiteAdded(site.key, site.key !in ed.checked) }
    }
}
