package dev.melvito.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Site
import java.net.URI

// Sheet body: the name field, the link card, the status line, the sections for repositories,
// sites, kept and unsupported entries, and the remove action.
@Composable
private fun SheetBody(model: CatalogModel, modifier: Modifier, onRemove: () -> Unit) {
    val editor = model.editor
    // Nothing is drawn until an entry is being edited.
    val current = editor.current ?: return
    // Held in remember so the query survives recomposition; the state object is passed to the
    // sites header, which edits it.
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val showUnsupportedState = remember { mutableStateOf(false) }
    val showUnsupported by showUnsupportedState
    val addedObjects = editor.added
    val kept = editor.kept
    val keptKeys = kept.map { it.key }.toSet()
    // The catalog, minus anything already kept.
    val available = editor.choices.filterNot { it.key in keptKeys }
    // The query is trimmed, so a query of only spaces matches every site.
    val text = query.trim()

    /** Query match over name or host. */
    fun matches(q: String, s: Site): Boolean =
        q.isEmpty() || s.name.contains(q, true) || host(s).contains(q, true)

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item(key = "name") {
            OutlinedTextField(
                value = editor.name,
                onValueChange = { editor.name = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !editor.saving,
                label = { Text(stringResource(R.string.field_name) + " (" + stringResource(R.string.optional) + ")") },
                placeholder = { Text(runCatching { URI(current.address).host }.getOrNull() ?: stringResource(R.string.local_config)) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.height(14.dp))
        }

        item(key = "link") { LinkCard(model); Spacer(Modifier.height(12.dp)) }

        item(key = "status") { statusItem(model) }

        // Linked repositories; the block is skipped when there are none.
        if (editor.repositories.isNotEmpty()) {
            item(key = "repo-head") { repoHeadItem(editor) }
            val repositories = editor.repositories
            // LazyColumn needs every key to be unique across the whole list, so the key functions
            // must not produce duplicates or repeat the fixed keys such as "name".
            items(repositories.size, key = { repositoryKey(repositories[it]) }) {
                repositoryRow(repositories, editor, it)
            }
        }

        // "Sites" header; it edits the filter query.
        item(key = "sites-head") { sitesHeadItem(available, kept, editor, queryState) }

        // Catalog sites matching the query.
        val rowsShown = available.filter { matches(text, it) }
        items(rowsShown.size, key = { siteKey(rowsShown[it]) }) {
            siteItem(rowsShown, model, editor, addedObjects, it)
        }
        // The empty-result message only appears while filtering, so an empty catalog with no query
        // shows nothing here.
        if (rowsShown.isEmpty() && text.isNotEmpty()) {
            item(key = "none") { noneMessage() }
        }

        // Kept sites matching the query.
        if (kept.isNotEmpty()) {
            // The header stays even when the query hides every kept row.
            item(key = "kept-head") { keptHeadItem(kept) }
            val filteredKept = kept.filter { matches(text, it) }
            items(filteredKept.size, key = { keptSiteKey(filteredKept[it]) }) {
                keptSiteItem(filteredKept, model, editor, it)
            }
        }

        // Unsupported sites, listed only when expanded (collapsed by default).
        val unsupported = editor.unsupported
        if (unsupported.isNotEmpty()) {
            item(key = "uns-head") { unsupportedHeadItem(showUnsupportedState, unsupported) }
            if (showUnsupported) {
                items(unsupported.size, key = { unsupportedSiteKey(unsupported[it]) }) {
                    unsupportedSiteItem(unsupported, it)
                }
            }
        }

        item(key = "remove") { removeItem(editor, onRemove) }
    }
}
