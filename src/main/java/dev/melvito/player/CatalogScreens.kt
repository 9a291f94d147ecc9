/*
 * Drives config import inside a modal dialog whose body is chosen from CatalogModel state: a
 * repository picker, an address-entry form, or a consent screen listing the stations of a
 * previewed draft. Every action is delegated to the model (preview, chooseRepository, confirm,
 * cancelImport, beginImport), and the model's flags gate the controls. Only the typed address, the
 * matched saved config and the unsupported-list toggle live in local state. Before previewing
 * typed text, previewOrOpen looks for a saved config with the same normalized address and, if one
 * is found, fills the candidate holder so an "edit existing" banner appears instead.
 */
package dev.melvito.player

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.melvito.vod.ConfigDecoder

/**
 * The body is picked again on each recomposition: a null draft with nonempty repositories shows
 * the picker, a null draft with no repositories shows address entry, and any draft shows consent.
 */
@Composable
internal fun ImportSheet(model: CatalogModel) {
    var address by remember { mutableStateOf("") }
    /* An already saved config whose address matches the entered one. */
    val candidateState = remember { mutableStateOf<Subscription?>(null) }
    // Delegates to the same holder that previewOrOpen and chooseRepository write through, so
    // banner reads here see their updates.
    var candidate by candidateState
    // Starts collapsed, so unsupported stations stay hidden until the toggle row is tapped.
    var showUnsupported by remember { mutableStateOf(false) }
    // A chosen document goes to model.preview with its uri and an empty address text; backing out
    // of the picker yields null and does nothing.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) model.preview("", uri)
    }
    // Read once, so the three branches and the button row below all judge the same draft in one
    // pass.
    val draft = model.draft
    val clipboard = LocalClipboardManager.current

    // Binds model and candidateState so the button handler only has to pass the typed text.
    fun previewOrOpen(s: String) = previewOrOpen(model, candidateState, s)

    // Any dismiss request cancels the import through the model rather than just hiding the dialog.
    Dialog(onDismissRequest = { model.cancelImport() }) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = raised,
            contentColor = paper,
        ) {
                // The dialog is capped at 560dp wide and 620dp tall; children given weight(1f)
                // take the leftover height and scroll inside that cap.
                Column(
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .fillMaxWidth()
                        .heightIn(max = 620.dp)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.config),
                            style = Type.title,
                            modifier = Modifier.weight(1f),
                        )
                        // Disabled while saving, so the import cannot be cancelled from here
                        // mid-save.
                        IconButton(
                            onClick = { model.cancelImport() },
                            enabled = !model.saving,
                        ) { Icon(Icons.Rounded.Close, null) }
                    }
                    // Repository picker: shown only before a draft exists and when the model has
                    // repositories to offer.
                    if (draft == null && model.repositories.isNotEmpty()) {
                        Text(
                            stringResource(
                                R.string.repo_pick,
                                model.repositories.size,
                            ),
                            color = ember,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        LazyColumn(modifier = Modifier.weight(1f)) {
                            // Each click clears any earlier match first, because chooseRepository
                            // receives the holder and may fill it again. Buttons stay disabled
                            // while checking so only one choice is in flight.
                            items(model.repositories) { r ->
                                Button(
                                    onClick = {
                                        candidate = null
                                        model.chooseRepository(r, candidateState)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !model.checking,
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = tile,
                                        contentColor = paper,
                                    ),
                                ) {
                                    // The first component of each repository entry is shown as the
                                    // button label.
                                    Text(r.first)
                                }
                            }
                        }
                    } else if (draft == null) {
                        // Address entry scrolls inside its weighted share, so the help text and
                        // banner never push the button row out of the dialog.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Typing cuts input to 8192 characters and drops the match, since the
                            // banner described the previous text.
                            OutlinedTextField(
                                value = address,
                                onValueChange = {
                                    address = it.take(8192)
                                    candidate = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !model.checking,
                                label = { Text(stringResource(R.string.config_address)) },
                                placeholder = { Text(stringResource(R.string.config_address_hint)) },
                                trailingIcon = {
                                    IconButton(
                                        onClick = {
                                            clipboard.getText()?.text?.trim()?.takeIf(String::isNotEmpty)?.let {
                                                // Paste uses the trimmed clipboard text only when it
                                                // is nonempty; an empty or missing clipboard leaves
                                                // the field untouched.
                                                address = it.take(8192)
                                                candidate = null
                                            }
                                        },
                                        enabled = !model.checking,
                                    ) { Icon(Icons.Rounded.ContentPaste, null) }
                                },
                                supportingText = { Text(stringResource(R.string.config_address_help)) },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                            )
                            // Appears only after previewOrOpen found a saved config whose address
                            // equals the normalized input.
                            candidate?.let { existing ->
                                    Surface(
                                        shape = RoundedCornerShape(12.dp),
                                        color = tile,
                                    ) {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Text(
                                                stringResource(R.string.config_exists),
                                                style = MaterialTheme.typography.bodySmall,
                                                color = paper,
                                                modifier = Modifier.weight(1f),
                                            )
                                            // cancelImport runs before the editor opens the
                                            // existing subscription by id, so the import dialog
                                            // closes rather than staying stacked above it.
                                            TextButton(onClick = {
                                                candidate = null
                                                model.cancelImport()
                                                model.editor.open(existing.id)
                                            }) { Text(stringResource(R.string.edit_existing)) }
                                        }
                                    }
                                }
                            // Octet-stream is accepted alongside JSON and text so that files
                            // without a recognised type can still be picked.
                            TextButton(
                                onClick = { launcher.launch(arrayOf("application/json", "text/*", "application/octet-stream")) },
                                enabled = !model.checking,
                            ) { Text(stringResource(R.string.choose_file)) }
                        }
                    } else {
                        /* Consent screen: stations grouped by support. */
                        val allStations = draft.sites
                        // Stations split on issue: null means supported. With five sites, two of
                        // which carry an issue, supported holds three and unsupported two.
                        val supported = allStations.filter { it.issue == null }
                        val unsupported = allStations.filter { it.issue != null }
                        // If two of those three supported stations are searchable, the counts
                        // become 2 and 1, and stations_count is formatted with 2, 1 and 2.
                        val searchableCount = supported.count { it.searchable }
                        val searchOnlyCount = supported.count { !it.searchable }
                        Text(
                            stringResource(
                                R.string.stations_count,
                                searchableCount,
                                searchOnlyCount,
                                unsupported.size,
                            ),
                            color = ember,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            stringResource(R.string.consent),
                            style = MaterialTheme.typography.bodySmall,
                            color = muted,
                        )
                        // Only supported stations are passed on; unsupported ones never reach this
                        // note.
                        JarImportNote(model, supported)
                        LazyColumn(modifier = Modifier.weight(1f)) {
                            // Keying rows by station key keeps each row's state attached to its
                            // station when the list changes.
                            items(supported, key = { it.key }) { station -> StationRow(station, model) }
                            // The toggle row is added only when at least one station is
                            // unsupported.
                            if (unsupported.isNotEmpty()) {
                                item {
                                    TextButton(onClick = { showUnsupported = !showUnsupported }) {
                                        Text(
                                            stringResource(
                                                R.string.show_unsupported,
                                                unsupported.size,
                                            ),
                                        )
                                    }
                                }
                            }
                            // Unsupported rows are emitted by index; ImportSiteItem(unsupported)
                            // yields a function that is called with the item scope and that index.
                            if (showUnsupported) items(unsupported.size) { ImportSiteItem(unsupported)(this, it) }
                        }
                        // Warns in two cases: nothing is checked (disabled_all), or some keys are
                        // checked but none belongs to a searchable supported station
                        // (only_browse). Checking only non-searchable stations therefore shows
                        // only_browse.
                        if (model.checked.isEmpty() || supported.none { it.searchable && it.key in model.checked }) {
                            Text(
                                stringResource(
                                    if (model.checked.isEmpty()) R.string.disabled_all
                                    else R.string.only_browse,
                                ),
                                color = ember,
                            )
                        }
                    }
                    // importError holds a string resource id, resolved here for display.
                    model.importError?.let {
                        Text(
                            stringResource(it),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // One bar covers both phases: checking an address or repository, and saving a
                    // confirmed draft.
                    if (model.checking || model.saving) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = ember,
                            trackColor = tile,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // Back appears on the consent screen or when repositories exist, and calls
                        // beginImport; it is disabled while saving.
                        if (draft != null || model.repositories.isNotEmpty()) {
                            TextButton(onClick = { model.beginImport() }, enabled = !model.saving) {
                                Text(stringResource(R.string.back))
                            }
                        }
                        // No primary button is shown in picker mode, because there a choice is
                        // made through the repository buttons.
                        if (draft != null || model.repositories.isEmpty()) {
                            // Consent mode confirms and needs at least one checked station and no
                            // save running; entry mode previews the address and needs non-blank
                            // text and no check running.
                            val consent = draft != null
                            Button(
                                onClick = {
                                    if (consent) model.confirm()
                                    else previewOrOpen(address)
                                },
                                enabled = if (consent) model.checked.isNotEmpty() && !model.saving
                                          else address.isNotBlank() && !model.checking,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = paper,
                                    contentColor = ink,
                                ),
                            ) {
                                Text(
                                    stringResource(if (consent) R.string.enable else R.string.preview),
                                )
                            }
                        }
                    }
                }
            }
        }
}

/* Opens the matching saved config if there is one, otherwise previews the address. */
internal fun previewOrOpen(model: CatalogModel, candidate: MutableState<Subscription?>, s: String) {
    // Compares the normalized input with each saved address; saved configs with an empty address
    // are skipped, so they never match.
    val existing = model.configs.firstOrNull {
        it.address.isNotEmpty() && it.address == ConfigDecoder.normalize(s)
    }
    // A match only sets the candidate and skips preview. Otherwise the stale match is cleared and
    // the raw, unnormalized text is sent to preview.
    if (existing != null) candidate.value = existing else {
        candidate.value = null
        model.preview(s)
    }
}
