/*
 * Shows one scrolling list of sites in three groups (recent, then usable, then failing); each row
 * is marked when its key equals current, and a tap passes the site, catalog and close to
 * sitePickerChoose.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import dev.melvito.vod.Site

@Composable
internal fun SitePickerGroups(
    recent: List<Site>,
    usable: List<Site>,
    failing: List<Site>,
    catalog: CatalogModel,
    current: String,
    close: () -> Unit,
) {
    // Groups appear in call order and rows are not deduplicated, so a site in two lists shows up
    // twice.
    LazyColumn {
        items(recent) { site ->
            PickerRow(catalog, site, site.key == current) { sitePickerChoose(catalog, close, site) }
        }
        items(usable) { site ->
            PickerRow(catalog, site, site.key == current) { sitePickerChoose(catalog, close, site) }
        }
        // Only this group passes the fourth PickerRow argument explicitly.
        items(failing) { site ->
            PickerRow(catalog, site, site.key == current, true) { sitePickerChoose(catalog, close, site) }
        }
    }
}
