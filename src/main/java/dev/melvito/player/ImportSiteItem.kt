package dev.melvito.player

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Site
import dev.melvito.vod.SiteIssue

/** One catalog source in the site list, followed by a muted note on why it can't load. */
class ImportSiteItem(private val items: List<Site>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val site = items[index]
        val suffix = stringResource(
            when (site.issue) {
                SiteIssue.PLUGIN -> R.string.needs_plugin
                SiteIssue.KEY -> R.string.bad_key
                SiteIssue.ADDRESS -> R.string.bad_address
                SiteIssue.RULE -> R.string.bad_rule
                SiteIssue.FORM -> R.string.bad_form
                SiteIssue.EXT -> R.string.bad_ext
                else -> R.string.bad_type
            },
        )
        Text(
            site.name + " · " + suffix,
            style = MaterialTheme.typography.bodySmall,
            color = muted,
            modifier = Modifier.padding(vertical = 6.dp),
        )
    }
}
