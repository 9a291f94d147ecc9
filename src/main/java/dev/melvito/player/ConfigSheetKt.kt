package dev.melvito.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Site

// Lazy list item builders for the sheet body (status, repository picker, site selection and the
// kept list) and the item keys they are listed under.

@Composable
fun LazyItemScope.statusItem(model: CatalogModel) {
    ReadStatus(model)
    Spacer(Modifier.height(10.dp))
}

@Composable
fun LazyItemScope.repoPickItem(editor: ConfigEditor) {
    // The repository count fills the format argument of repo_pick.
    Text(
        stringResource(R.string.repo_pick, editor.repositories.size),
        color = ember, style = Type.body,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/** Lazy list key of a repository row. */
fun repoKey(pair: Pair<*, *>): Any = "repo:" + pair.second

@Composable
fun LazyItemScope.sitesItem(
    shown: List<Site>,
    bound: List<Site>,
    editor: ConfigEditor,
    filterText: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionHeader(stringResource(R.string.sites_title))
        // Built as a set so the pill checks below are membership lookups.
        val shownKeys = shown.map { it.key }.toSet()
        // Kept sites count as visible even when the filter hides them, so the pills below also
        // take them into account.
        val visibleKeys = shownKeys + bound.map { it.key }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // On only when every visible key is checked; the isNotEmpty check keeps it off for an
            // empty list, since containsAll on an empty set is always true.
            Pill(
                stringResource(R.string.select_all),
                editor.checked.containsAll(visibleKeys) && visibleKeys.isNotEmpty(),
                { editor.select(visibleKeys) },
            )
            // On when no visible key is checked; checked keys outside the visible set do not turn
            // it off.
            Pill(
                stringResource(R.string.select_none),
                editor.checked.none { it in visibleKeys },
                { editor.select(emptySet()) },
            )
            // Never shown as on; its set comes from all choices, not only the filtered ones.
            Pill(
                stringResource(R.string.select_searchable),
                false,
                { editor.select(editor.choices.filter { it.searchable }.map { it.key }.toSet()) },
            )
        }

        // The filter field only shows once the site list gets long.
        if (editor.choices.size > 12) FilterField(
            currentFilter(filterText),
            remember { { q: String -> setFilter(filterText, q) } },
            stringResource(R.string.site_find),
        )
    }
}

/** Lazy list key of a site row. */
fun siteKey(site: Site): Any = "s:" + site.key

/** Header of the kept-sites section: title with the count, and a hint. */
@Composable
fun LazyItemScope.keptItem(bound: List<Site>) {
    Column(
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            stringResource(R.string.kept_title, bound.size),
            color = paper, style = Type.label,
        )
        Text(
            stringResource(R.string.kept_hint),
            color = muted, style = Type.caption,
        )
    }
}
