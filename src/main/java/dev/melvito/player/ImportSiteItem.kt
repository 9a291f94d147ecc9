package dev.melvito.player

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Site

/** One catalog source in the site list, followed by a muted note on why it can't load. */
class ImportSiteItem(private val items: List<Site>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val site = items[index]
        val suffix = issueText(site.issue)
        Text(
            site.name + " · " + suffix,
            style = MaterialTheme.typography.bodySmall,
            color = muted,
            modifier = Modifier.padding(vertical = 6.dp),
        )
    }
}
