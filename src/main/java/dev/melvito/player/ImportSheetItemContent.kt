/*
 * Draws the import sheet's rows with Compose. The public function lays out a lazy list of sites
 * and hands each one to StationRow. In each StationRow, the check box reflects whether the site's
 * key is in model.checked, and tapping the row calls model.toggle. The private class draws one
 * title/URL row by index, and tapping it calls previewOrOpen with the model and the shared
 * existing state. Site rows are disabled while model.saving is true, and URL rows while
 * model.checking is true.
 */
package dev.melvito.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URI
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.ui.res.stringResource
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind

/**
 * Holds title/URL pairs that Item reads by index. It only passes existing on to previewOrOpen.
 */
private class ImportSheetItemContent(
    private val items: List<Pair<String, String>>,
    private val model: CatalogModel,
    private val existing: MutableState<Subscription?>,
) {
    @Composable
    fun LazyItemScope.Item(i: Int, ) {
            // Takes the i-th (title, url) pair; an index outside the list throws.
            val (title, url) = items[i]
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .clickable(enabled = !model.checking) {
                        previewOrOpen(model, existing, url)
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column the width left over beside the arrow, so long
                // titles are cut off with an ellipsis instead of pushing the arrow out of the row.
                Column(Modifier.weight(1f)) {
                    Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // Host part of the URL, blank when it can't be parsed
                    val host = runCatching { URI(url).host }.getOrNull().orEmpty()
                    Text(host, color = muted, style = MaterialTheme.typography.labelSmall)
                }
                // The null content description marks the arrow as decorative.
                Icon(Icons.Default.KeyboardArrowRight, null, tint = muted)
            }
        }
}

/**
 * This is a separate top-level function from the private class of the same name, and it lists Site
 * objects rather than title/URL pairs.
 */
@Composable
internal fun ImportSheetItemContent(model: CatalogModel, sites: List<Site>) {
    LazyColumn {
        // Keying by site.key keeps each row's state attached to its site when the list changes;
        // duplicate keys make LazyColumn throw.
        items(
            sites,
            key = { it.key }
        ) { site ->
            StationRow(site, model)
        }
    }
}

/** One importable site: its check box, name, jar tag and what it offers. */
@Composable
internal fun StationRow(site: Site, model: CatalogModel) {
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(enabled = !model.saving, onClick = {
                        model.toggle(site.key)
                    }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = site.key in model.checked, onCheckedChange = null,
                    colors = CheckboxDefaults.colors(checkedColor = ember, checkmarkColor = onEmber)
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(site.name, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Only JAR sites get the extra tag after the name.
                        if (site.kind == SiteKind.JAR) {
                            Spacer(Modifier.width(6.dp));
                            JarTag()
                        }
                    }
                    // For example, a searchable non-CMS site reads "search · engine · host", while
                    // a browse-only CMS site reads "browse · host".
                    val verb =
                        stringResource(if (site.searchable) R.string.site_search else R.string.site_browse)
                    val engine =
                        if (site.kind == SiteKind.CMS) "" else stringResource(R.string.site_engine) + " · "
                    // Host of the API address; left out when the address can't be parsed
                    val host = runCatching { URI(site.api).host }.getOrNull()
                    Text(
                        verb + " · " + engine + (host
                            ?: ""), color = muted, style = MaterialTheme.typography.labelSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
}
