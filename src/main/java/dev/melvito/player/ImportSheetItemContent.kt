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

/**
 * Draws one row per entry in items, each a (title, url) pair.
 */
private class ImportSheetItemContent(
    private val items: List<Pair<String, String>>,
    private val model: CatalogModel,
    private val existing: MutableState<Subscription?>,
) {
    @Composable
    fun LazyItemScope.Item(i: Int, ) {
            val (title, url) = items[i]
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .clickable(enabled = !model.checking) {
                        previewOrOpen(model, existing, url)
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the text take all the width the arrow icon leaves.
                Column(Modifier.weight(1f)) {
                    Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // Host part of the URL, blank when it can't be parsed
                    val host = runCatching { URI(url).host }.getOrNull().orEmpty()
                    Text(host, color = muted, style = MaterialTheme.typography.labelSmall)
                }
                // Null content description makes the arrow decorative for screen readers.
                Icon(Icons.Default.KeyboardArrowRight, null, tint = muted)
            }
        }
}
