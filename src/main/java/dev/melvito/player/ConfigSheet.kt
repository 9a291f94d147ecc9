/*
 * Renders a full-window dialog for editing the one subscription config that CatalogModel.editor (a
 * ConfigEditor) holds open, and draws nothing while editor.current is null. The editor owns the
 * state: the name, the address, the read result, the checked site keys and the saving and reading
 * flags. This code reads that state and calls read, preview, select, save, close and remove on it.
 * Whether a close needs a prompt is decided in close(): back and outside taps ask to save unsaved
 * edits, while the header close button asks to discard them. Each prompt is an AlertDialog driven
 * by a remembered MutableState<Boolean> that its buttons clear before they call the editor. The
 * remaining helpers format titles, hosts, diff counts, health reasons and lazy list keys, and
 * build the list items.
 */
package dev.melvito.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.net.URI
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import dev.melvito.vod.Site
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.filled.Edit
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import dev.melvito.vod.SiteKind
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.SolidColor
import dev.melvito.vod.SiteIssue
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Returns early while editor.current is null, so the sheet is on screen only while a config is
 * open. The save and discard flags are remembered here, not in SheetContent, because their
 * AlertDialogs are composed after the Dialog as siblings of it, and SheetContent only receives the
 * flags to set.
 */
@Composable
fun ConfigSheet(model: CatalogModel) {
    val editor = model.editor
    val config = editor.current ?: return
    val showSaveDialog = remember { mutableStateOf(false) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    // A back press and a dismiss request on the Dialog both go through close(). That means they
    // behave the same way: they close at once when nothing changed or a save is already running,
    // and otherwise they raise the save prompt.
    BackHandler { close(editor, showSaveDialog) }
    val density = LocalDensity.current
    val insets = WindowInsets.systemBars
    // The system bar insets come in pixels and are converted to dp with the current density. The
    // dialog is not held to the platform default width, so padding by these insets keeps the sheet
    // clear of the status and navigation bars.
    val topInset = with(density) { insets.getTop(density).toDp() }
    val bottomInset = with(density) { insets.getBottom(density).toDp() }
    Dialog(
        onDismissRequest = { close(editor, showSaveDialog) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // At 600 dp or more of screen width the sheet gets 32 dp margins, below that 10 dp. For
        // example, a 411 dp wide phone gets 10 dp and a 800 dp tablet gets 32 dp.
        val wide = LocalConfiguration.current.screenWidthDp >= 600
        Box(
            Modifier
                .fillMaxSize()
                .padding(top = topInset, bottom = bottomInset)
                .imePadding()
                .padding(if (wide) 32.dp else 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // widthIn comes before fillMaxWidth, so the surface fills the width but never beyond
            // 680 dp. On an 800 dp screen with 32 dp margins, 736 dp is available, the surface
            // takes 680 dp, and the Box centers it.
            Surface(
                Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .fillMaxHeight(),
                shape = RoundedCornerShape(22.dp),
                color = raised,
                contentColor = paper,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                SheetContent(model, config, editor, showSaveDialog, showDiscardDialog)
            }
        }
    }
    // Raised only by close() when there are unsaved edits and no save is running. Confirm saves,
    // while cancel or dismiss only hides the prompt and leaves the sheet open.
    if (showSaveDialog.value) {
        AlertDialog(
            onDismissRequest = { hideDialog(showSaveDialog) },
            confirmButton = { SaveConfirmButton(editor, showSaveDialog) },
            dismissButton = { SaveDismissButton(showSaveDialog) },
            text = { SaveText() },
            containerColor = raised
        )
    }
    // Raised only by the header close button. Confirm closes the editor without calling save(),
    // and the other choices return to editing.
    if (showDiscardDialog.value) {
        AlertDialog(
            onDismissRequest = { hideDialog(showDiscardDialog) },
            confirmButton = { DiscardConfirmButton(editor, showDiscardDialog) },
            dismissButton = { DiscardDismissButton(showDiscardDialog) },
            text = { DiscardText(config) },
            containerColor = raised
        )
    }
}

/**
 * Decides whether closing needs a prompt. With changed = true and saving = false the save prompt
 * is shown. With changed = false, or with saving = true, editor.close() runs immediately.
 */
private fun close(editor: ConfigEditor, showSaveDialog: MutableState<Boolean>) {
    if (!editor.changed || editor.saving) editor.close() else showSaveDialog.value = true
}

/** The sheet: header, the scrolling body, the save button beneath it, and the remove confirmation. */
@Composable
private fun SheetContent(
    model: CatalogModel,
    config: Subscription,
    editor: ConfigEditor,
    showSaveDialog: MutableState<Boolean>,
    showDiscardDialog: MutableState<Boolean>,
) {
    // The remove confirmation is local to the sheet content. The body's remove button only sets
    // this flag, and editor.remove() runs only from the dialog's confirm button.
    val showRemoveDialog = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // Back asks to save unsaved edits; close asks whether to drop them.
        SheetHeader(
            model, config,
            onBack = { close(editor, showSaveDialog) },
            onClose = { if (editor.changed && !editor.saving) showDiscardDialog.value = true else editor.close() },
        )
        // weight(1f) gives the scrolling body all the height left after the header and the save
        // list, so the save button stays at the bottom of the sheet while the body scrolls.
        SheetBody(model, Modifier.weight(1f)) { showRemoveDialog.value = true }
        // A separate LazyColumn holds only the save item, so that item can be built with the same
        // LazyListScope builder, saveButtonItem.
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp)) {
            // This button calls editor.save() directly, without the save prompt that closing
            // raises.
            saveButtonItem(editor) { editor.save() }
        }
    }
    // Confirming clears the flag and then calls editor.remove(). Cancel and outside taps only
    // clear the flag.
    if (showRemoveDialog.value) {
        AlertDialog(
            onDismissRequest = { hideDialog(showRemoveDialog) },
            confirmButton = { removeConfigButton(editor, showRemoveDialog) },
            dismissButton = { dismissButton(showRemoveDialog) },
            text = { removeConfigText(config) },
            containerColor = raised
        )
    }
}

/**
 * The flag is cleared before save() is called, so the prompt is gone whichever way the save ends.
 */
@Composable
private fun SaveConfirmButton(editor: ConfigEditor, state: MutableState<Boolean>) {
    // The editor closes itself once the save succeeds; on failure it stays open with the error.
    TextButton(onClick = { state.value = false; editor.save() }) { Text(stringResource(R.string.save)) }
}

/**
 * Cancel only hides the prompt. The edits stay in the editor and the sheet stays open.
 */
@Composable
private fun SaveDismissButton(state: MutableState<Boolean>) =
    TextButton(onClick = { hideDialog(state) }, content = ComposableSingletonsConfigSheet.mutedCancelButton)

/**
 * The prompt text uses the same save-and-apply string as the save button at the bottom of the
 * sheet.
 */
@Composable
private fun SaveText() = Text(stringResource(R.string.site_save_apply))

/**
 * Clears the discard flag, then closes the editor without saving.
 */
@Composable
private fun DiscardConfirmButton(editor: ConfigEditor, state: MutableState<Boolean>) =
    TextButton(onClick = { state.value = false; editor.close() }, content = ComposableSingletonsConfigSheet.discardButton)

/**
 * Keeps editing: it only hides the prompt and touches nothing in the editor.
 */
@Composable
private fun DiscardDismissButton(state: MutableState<Boolean>) =
    TextButton(onClick = { hideDialog(state) }, content = ComposableSingletonsConfigSheet.keepEditingButton)

@Composable
private fun DiscardText(config: Subscription) = ComposableSingletonsConfigSheet.discardQuestionText()

/**
 * The shared way each prompt is hidden, used by the dismiss buttons and by every onDismissRequest.
 */
private fun hideDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The question includes configTitle, so it names the label, else the host, else the local-config
 * label.
 */
@Composable
private fun removeConfigText(subscription: Subscription) {
    Text(stringResource(R.string.remove_config_q, configTitle(subscription)))
}

/**
 * Clears the remove flag first, then asks the editor to remove the config.
 */
@Composable
private fun removeConfigButton(editor: ConfigEditor, state: MutableState<Boolean>) {
    TextButton(onClick = { state.value = false; editor.remove() }) {
        Text(stringResource(R.string.remove))
    }
}

/**
 * Plain cancel for the remove prompt: it hides the dialog and leaves the config in place.
 */
@Composable
private fun dismissButton(state: MutableState<Boolean>) {
    TextButton(onClick = { state.value = false }) {
        Text(stringResource(R.string.cancel))
    }
}

/**
 * Pretty name for the config: the explicit label, or its host if unnamed,
 * or the local-config label when neither is available.
 */
@Composable
fun configTitle(c: Subscription): String {
    val label = c.name.ifBlank {
        runCatching { URI(c.address).host }.getOrNull().orEmpty()
    }
    // A blank label falls back to the local-config string. This is the case for a nameless
    // subscription whose address has no host, such as one read from a local file.
    return label.ifBlank { stringResource(R.string.local_config) }
}

// ─── Shared sheet parts ──────────────────────────────────────────────────

/**
 * Sheet title row: a monogram badge, the config name, and actions to return
 * to the options catalog or close the sheet.
 */
@Composable
private fun SheetHeader(
    model: CatalogModel,
    subscription: Subscription,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // The title is taken from the saved subscription and feeds the monogram and its tone. The
    // large heading below prefers the live editor.name, so typing a name changes the heading while
    // the monogram keeps the saved title.
    val title = configTitle(subscription)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 14.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40 dp circle whose background comes from toneFor(title), so the colour follows the
        // title text.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(toneFor(title)),
            contentAlignment = Alignment.Center,
        ) {
            // The first character of the title, upper-cased. For example, "example.org" shows "E".
            Text(
                title.take(1).uppercase(),
                color = paper,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Section eyebrow instead of a title — the config's own name
            // below is the actual title.
            Text(stringResource(R.string.config_detail), color = muted, style = Type.caption)
            Text(
                model.editor.name.ifBlank { title },
                style = Type.title.copy(fontSize = 20.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Header actions: back to the options catalog, and close.
        IconButton(onClick = onBack, enabled = !model.editor.saving) {
            // Back is disabled while a save runs. The close button next to it stays enabled, and
            // during a save its handler closes directly without the discard prompt.
            Icon(Icons.Outlined.Tune, contentDescription = stringResource(R.string.config_options), tint = cyan)
        }
        IconButton(onClick = onClose) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.close), tint = cyan)
        }
    }
}

// Sheet body: the name field, the link card, the status line, the sections for repositories,
// sites, kept and unsupported entries, and the remove action.
@Composable
private fun SheetBody(model: CatalogModel, modifier: Modifier, onRemove: () -> Unit) {
    val editor = model.editor
    // Draws nothing when no config is open. This mirrors the guard in ConfigSheet, because
    // SheetBody reads editor.current again.
    val current = editor.current ?: return
    // The query and the unsupported toggle are remembered here. queryState itself is handed to
    // sitesItem, which writes the filter, while this function reads it through the delegated
    // query.
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val showUnsupportedState = remember { mutableStateOf(false) }
    val showUnsupported by showUnsupportedState
    val addedKeys = editor.added
    val kept = editor.kept
    // Kept keys are collected into a set, so removing kept entries from the catalog is a set
    // lookup for each choice.
    val keptKeys = kept.map { it.key }.toSet()
    // The catalog, minus anything already kept.
    val available = editor.choices.filterNot { it.key in keptKeys }
    // The query is trimmed once and used for both site sections. For example, "  news " matches as
    // "news", and a blank query matches every site.
    val text = query.trim()

    /** Query match over name or host. */
    fun matches(q: String, s: Site): Boolean =
        q.isEmpty() || s.name.contains(q, true) || host(s).contains(q, true)

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Name input is cut to 40 characters, so pasting 50 characters keeps the first 40. The
        // placeholder shows the saved address's host, or the local-config label when no host can
        // be read.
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

        // The link card and its trailing spacer share one keyed item, so they scroll and recycle
        // together.
        item(key = "link") { LinkCard(model); Spacer(Modifier.height(12.dp)) }

        // The read status has its own key, so the list can track its position while it changes
        // between progress, error and diff notes.
        item(key = "status") { statusItem(model) }

        // Linked repositories; the block is skipped when there are none.
        if (editor.repositories.isNotEmpty()) {
            // The header shows the repository count. The rows below are keyed by repoKey, which
            // uses the second value of each pair.
            item(key = "repo-head") { repoPickItem(editor) }
            val repositories = editor.repositories
            // SheetPairItem returns an item builder, which is invoked with this LazyItemScope and
            // the row index.
            items(repositories.size, key = { repoKey(repositories[it]) }) {
                SheetPairItem(repositories, editor)(this, it)
            }
        }

        // "Sites" header; it edits the filter query.
        item(key = "sites-head") { sitesItem(available, kept, editor, queryState) }

        // Catalog sites matching the query.
        val rowsShown = available.filter { matches(text, it) }
        // Catalog rows are keyed "s:" plus the site key, kept rows "k:" and unsupported rows "u:".
        // A site with key "abc" can therefore appear as "s:abc" and "k:abc" without two LazyColumn
        // items sharing one key.
        items(rowsShown.size, key = { siteKey(rowsShown[it]) }) {
            SiteRowItem(rowsShown, model, editor, addedKeys)(this, it)
        }
        // The no-results line appears only when a non-blank query matched no catalog site. An
        // empty catalog with an empty query shows nothing here.
        if (rowsShown.isEmpty() && text.isNotEmpty()) {
            item(key = "none", content = ComposableSingletonsConfigSheet.searchSitesNoneItem)
        }

        // Kept sites matching the query.
        if (kept.isNotEmpty()) {
            // The kept header receives the full kept list, so its count stays the total even when
            // the query hides some kept rows.
            item(key = "kept-head") { keptItem(kept) }
            val filteredKept = kept.filter { matches(text, it) }
            items(filteredKept.size, key = { supportedItemKey(filteredKept[it]) }) {
                SheetItemRow(filteredKept, model, editor)(this, it)
            }
        }

        // Unsupported sites, listed only when expanded (collapsed by default).
        val unsupported = editor.unsupported
        // The toggle header is added whenever unsupported entries exist. Their rows are added only
        // while showUnsupported is true, and that starts false.
        if (unsupported.isNotEmpty()) {
            unsupportedHeader(showUnsupportedState, unsupported)
            if (showUnsupported) {
                items(unsupported.size, key = { unsupportedItemKey(unsupported[it]) }) {
                    SheetItemText(unsupported)(this, it)
                }
            }
        }

        // The remove action is the last item in the scrolling body, so it appears below every site
        // section.
        item(key = "remove") { removeItem(editor, onRemove) }
    }
}

/**
 * Disabled while saving. Pressing it only raises the remove confirmation through onRemove.
 */
@Composable
private fun removeItem(editor: ConfigEditor, onRemove: () -> Unit) {
    Spacer(Modifier.height(12.dp))
    TextButton(
        onClick = onRemove, enabled = !editor.saving,
        colors = ButtonDefaults.textButtonColors(contentColor = danger),
        content = ComposableSingletonsConfigSheet.removeConfigWithIconButton,
    )
}

/**
 * Prefix for kept rows, which keeps their keys apart from catalog rows that share a site key.
 */
private fun supportedItemKey(site: Site) = "k:${site.key}"

/**
 * Prefix for unsupported rows, for the same reason as the kept prefix.
 */
private fun unsupportedItemKey(site: Site) = "u:${site.key}"

/**
 * Adds one item that flips the shared expanded state. Its count and arrow direction show both how
 * many entries exist and whether they are listed.
 */
private fun LazyListScope.unsupportedHeader(
    expanded: MutableState<Boolean>,
    sites: List<Site>,
) {
    item {
        TextButton(
            onClick = { expanded.value = !expanded.value },
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(stringResource(R.string.site_unsupported_n, sites.size), color = muted)
            Icon(
                if (expanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = muted,
            )
        }
    }
}

/**
 * A 24 dp gap, then a full-width outlined button in the danger colour, at least 46 dp tall,
 * disabled while saving.
 */
private fun LazyListScope.saveButtonItem(
    editor: ConfigEditor,
    onSave: () -> Unit,
) {
    item {
        Spacer(Modifier.height(24.dp))
        OutlinedButton(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
            enabled = !editor.saving,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = danger),
            border = BorderStroke(1.dp, danger.copy(alpha = 0.5f)),
        ) { Text(stringResource(R.string.site_save_apply), fontWeight = FontWeight.Medium) }
    }
}

/** Card for adding a config from a pasted link, or from a document picked on the device. */
@Composable private fun LinkCard(model: CatalogModel) {
    val editor = model.editor
    // Shows nothing without an open config. The card's own state is remembered per composition of
    // this item.
    if (editor.current == null) return
    val clipboard = LocalClipboardManager.current
    // showLinkAdd opens the input area. confirming marks the second step of a two-press flow,
    // where the first press previews and the second reads.
    var showLinkAdd by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var link by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    // The "copied" check mark resets after a short while.
    LaunchedEffect(copied) {
        // Keyed on copied, so every change restarts the effect. Only the true case waits 1800 ms
        // and then clears the flag, and the run that follows for false ends at once.
        if (copied) {
            delay(1800)
            copied = false
        }
    }

    // The document picker returns null when the user backs out, and then nothing changes. A picked
    // URI resets confirming and is read as a file.
    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) {
                confirming = false
                editor.read(file = uri)
            }
        }

    // The editor's current address. The copy button copies this value, not the text typed into the
    // link field.
    val address = editor.address
    Surface(shape = RoundedCornerShape(14.dp), color = tile) {
        Column(
            Modifier
                .animateContentSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon shows the link glyph while the input area is open and the phone glyph
                // while it is closed.
                Icon(
                    if (showLinkAdd) Icons.Default.AddLink else Icons.Default.PhoneAndroid,
                    null,
                    tint = ember,
                    modifier = Modifier.size(18.dp),
                )
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.site_link_title),
                        style = MaterialTheme.typography.labelMedium,
                        color = onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        linkHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        fontSize = 11.sp,
                    )
                }
                // Collapsing the input area also clears confirming, so reopening it starts again
                // at the fetch step.
                IconButton(
                    onClick = {
                        showLinkAdd = !showLinkAdd
                        if (!showLinkAdd) confirming = false
                    },
                ) {
                    Icon(
                        if (showLinkAdd) Icons.Default.Remove else Icons.Default.Add,
                        null,
                        tint = onSurfaceDim,
                    )
                }
            }

            if (showLinkAdd) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Any edit clears confirming, so changed text has to be previewed again
                        // before it can be added.
                        OutlinedTextField(
                            value = link,
                            onValueChange = {
                                link = it
                                confirming = false
                            },
                            label = { Text(stringResource(R.string.site_address_label)) },
                            placeholder = { Text(stringResource(R.string.site_address_hint)) },
                            singleLine = true,
                            leadingIcon =
                                if (link.isNotBlank()) {
                                    {
                                        Icon(
                                            if (link.trim().startsWith("http")) Icons.Default.Link else Icons.Default.Folder,
                                            null,
                                            tint = onSurfaceDim,
                                        )
                                    }
                                } else {
                                    null
                                },
                            shape = RoundedCornerShape(12.dp),
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = ember,
                                    cursorColor = ember,
                                    focusedLabelColor = ember,
                                ),
                            modifier = Modifier.weight(1f),
                        )
                        // Replaces the field with the clipboard text, or with an empty string when
                        // the clipboard has none, and clears confirming.
                        IconButton(
                            onClick = {
                                link = clipboard.getText()?.text ?: ""
                                confirming = false
                            },
                        ) { Icon(Icons.Default.ContentPaste, null, tint = onSurfaceDim) }
                        // Copies editor.address and sets copied, which shows the check mark and
                        // starts the 1800 ms reset.
                        IconButton(
                            onClick = {
                                clipboard.setText(AnnotatedString(address))
                                copied = true
                            },
                        ) {
                            Icon(
                                if (copied) Icons.Default.Check else Icons.Default.ContentCopy,
                                null,
                                tint = if (copied) accentAlt else onSurfaceDim,
                            )
                        }
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The first press calls editor.preview and switches the label from fetch
                        // to add. The second press collapses the card, clears confirming and reads
                        // the trimmed link.
                        Button(
                            onClick = {
                                val target = link.trim()
                                if (confirming) {
                                    showLinkAdd = false
                                    confirming = false
                                    if (target.startsWith("http://") || target.startsWith("https://")) {
                                        editor.read(target, null)
                                    } else {
                                        editor.read(file = Uri.parse(target))
                                    }
                                } else {
                                    editor.preview(link)
                                    confirming = true
                                }
                            },
                            enabled = link.isNotBlank(),
                            modifier = Modifier.height(46.dp),
                        ) {
                            Text(
                                stringResource(
                                    if (confirming) R.string.site_link_add else R.string.site_link_fetch,
                                ),
                            )
                        }
                        OutlinedButton(
                            onClick = {
                                link = ""
                                confirming = false
                            },
                            enabled = link.isNotEmpty(),
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                    // The divider and the file option show only before a preview is pending. Once
                    // confirming is set, only add and clear remain.
                    if (!confirming) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            HorizontalDivider(modifier = Modifier.weight(1f), color = divider)
                            Text(
                                stringResource(R.string.site_link_or),
                                style = MaterialTheme.typography.labelSmall,
                                color = muted,
                            )
                            HorizontalDivider(modifier = Modifier.weight(1f), color = divider)
                        }
                        TextButton(
                            onClick = { picker.launch(arrayOf("*/*")) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(
                                Icons.Default.Folder,
                                null,
                                Modifier.size(16.dp),
                                tint = onSurfaceDim,
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                stringResource(R.string.site_link_file),
                                color = onSurfaceDim,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The hint line under the card title, taken from the config help string.
 */
@Composable
private fun linkHint(): String = stringResource(R.string.config_help)

// Content of the link card: it shows the source address with its editing, copying
// and file-picking actions. An empty source stands for a local file.
@Composable
private fun linkCardContent(
    source: String,
    editing: MutableState<Boolean>,
    address: MutableState<String>,
    manager: ClipboardManager,
    editor: ConfigEditor,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    expanded: MutableState<Boolean>,
    copied: MutableState<Boolean>
) = Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // All state arrives as MutableState parameters owned by the caller. This composable only flips
    // those values through the small helpers further down.
    Text(stringResource(R.string.source_url), color = muted, style = Type.caption)
    // Edit mode: the field is bound to address. Save needs non-blank text and no read in progress,
    // and it leaves edit mode before the read starts.
    if (editing.value) {
        val current = address.value
        OutlinedTextField(
            value = current,
            onValueChange = { address.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.paste_https_link), color = subtle) },
            trailingIcon = { addressFieldTrailing(manager = manager, state = address) },
            shape = RoundedCornerShape(12.dp)
        )
        // Save, cancel and a file import sit in one row. The weighted spacer pushes the import
        // action to the far end.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { confirmAddress(editor = editor, editing = editing, address = address) },
                enabled = current.isNotBlank() && !editor.reading,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = paper, contentColor = ink)
            ) { Text(saveLabel()) }
            TextButton(onClick = { cancelEditing(editing) }) { Text(cancelLabel()) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { pickFile(launcher) }) { Text(pickLabel()) }
        }
    } else {
        // Display mode: a non-empty source is shown in monospace, masked on one line when
        // collapsed and in full over up to 6 lines when expanded.
        val style = Type.body.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp)
        // An empty source stands for a local file and shows the local-file label instead of an
        // address.
        if (source.isEmpty()) Text(stringResource(R.string.local_file_source), color = paper, style = Type.body)
        else Text(
            text = if (expanded.value) source else maskedAddress(source),
            color = paper,
            style = style,
            maxLines = if (expanded.value) 6 else 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Show-full and copy are offered only when there is an address to show or copy.
            if (source.isNotEmpty()) {
                SmallAction(
                    text = stringResource(if (expanded.value) R.string.hide_full else R.string.show_full),
                    onClick = { toggleExpanded(expanded) }
                )
                SmallAction(
                    text = stringResource(if (copied.value) R.string.copied else R.string.copy),
                    icon = Glyph.copy,
                    onClick = { copyAddress(manager = manager, address = source, copied = copied) }
                )
            }
            Spacer(Modifier.weight(1f))
            // A linked config offers to change its link, and a local one offers to pick its file
            // again.
            if (source.isNotEmpty()) {
                SmallAction(
                    text = stringResource(R.string.change_link),
                    icon = Icons.Default.Edit,
                    onClick = { changeLink(source, address = address, editing = editing) }
                )
            } else {
                SmallAction(
                    text = stringResource(R.string.repick_file),
                    icon = Glyph.folder,
                    onClick = { repickFile(launcher) }
                )
            }
        }
    }
}

/**
 * Pastes the trimmed clipboard text, capped at 8192 characters. When the clipboard holds no text,
 * the let block is skipped and the field keeps its value.
 */
@Composable
private fun addressFieldTrailing(manager: ClipboardManager, state: MutableState<String>) =
    IconButton(onClick = { manager.getText()?.text?.trim()?.let { state.value = it.take(8192) } }, content = ComposableSingletonsConfigSheet.pasteIcon)

/**
 * Leaves edit mode, then reads whatever the address field holds.
 */
private fun confirmAddress(editor: ConfigEditor, editing: MutableState<Boolean>, address: MutableState<String>) {
    editing.value = false
    editor.read(address.value)
}

@Composable
private fun saveLabel() = stringResource(R.string.save)

private fun cancelEditing(editing: MutableState<Boolean>) {
    editing.value = false
}

@Composable
private fun cancelLabel() = stringResource(R.string.cancel)

/**
 * Both the import and re-pick actions open the picker with this same list of three MIME types.
 */
private fun pickFile(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) =
    launcher.launch(arrayOf("application/json", "text/*", "application/octet-stream"))

@Composable
private fun pickLabel() = stringResource(R.string.import_file)

/**
 * Flips between the masked one-line address and the full address.
 */
private fun toggleExpanded(expanded: MutableState<Boolean>) {
    expanded.value = !expanded.value
}

/**
 * Copies the full source, not the masked text, and sets the flag that switches the label to
 * copied.
 */
private fun copyAddress(manager: ClipboardManager, address: String, copied: MutableState<Boolean>) {
    manager.setText(AnnotatedString(address))
    copied.value = true
}

/**
 * Seeds the field with the current source, so editing starts from the existing link rather than
 * from an empty field.
 */
private fun changeLink(source: String, address: MutableState<String>, editing: MutableState<Boolean>) {
    address.value = source
    editing.value = true
}

private fun repickFile(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) = pickFile(launcher)

/**
 * A compact text action at least 40 dp tall. When an icon is given, it comes first with a 6 dp
 * gap, and both are tinted ember.
 */
@Composable
private fun SmallAction(text: String, icon: ImageVector? = null, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 40.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = ember)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = Type.label, color = ember)
    }
}

/**
 * The when takes the first matching branch in this order: reading, error, replaced source, diff,
 * local note. A fresh read whose source changed therefore shows only the replaced-source note and
 * skips the diff. When no branch matches, nothing is drawn.
 */
@Composable
private fun ReadStatus(model: CatalogModel) {
    val editor = model.editor
    val saved = editor.current ?: return
    when {
        editor.reading -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = stringResource(R.string.reading_config),
                style = Type.caption,
                color = muted,
            )
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(3.dp).clip(CircleShape),
                color = ember,
                trackColor = tile,
            )
        }
        editor.readError != null -> {
            RetryRow(
                stringResource(editor.readError!!),
                { editor.read(editor.address.ifEmpty { saved.address }) },
            )
        }
        editor.fresh != null && editor.sourceChanged -> {
            Note(stringResource(R.string.source_replaced), color = ember)
        }
        editor.fresh != null -> {
            // Compare the saved subscription with the freshly read sites.
            val diff = editor.diff(saved, editor.fresh!!)
            if (diff.empty) {
                Note(stringResource(R.string.no_changes), color = muted, icon = Icons.Default.Check)
            } else {
                Note(
                    text = stringResource(R.string.has_changes, diffText(diff)),
                    color = ember,
                    icon = Icons.Default.Info,
                )
            }
        }
        // Only reached when nothing is reading, failing or freshly read. A config with no address
        // then notes that it cannot be updated.
        saved.address.isEmpty() -> Note(stringResource(R.string.local_no_update), color = faint)
    }
}

/** An error line with a retry action at its end. */
@Composable
private fun RetryRow(message: String, onRetry: () -> Unit) {
    // The message takes the weighted width, so the retry action stays visible at the end of the
    // row even with a long error.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = danger, style = Type.caption, modifier = Modifier.weight(1f))
        SmallAction(stringResource(R.string.retry), onClick = onRetry)
    }
}

@Composable
private fun Note(text: String, color: Color, icon: ImageVector? = null) {
    // An optional icon at 16 dp with an 8 dp gap, then caption text, all in one colour.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, null, tint = color, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = color, style = Type.caption)
    }
}

@Composable
fun diffText(d: ConfigDiff): String =
    listOfNotNull(
        d.added.size.takeIf { it > 0 }?.let { stringResource(R.string.diff_added,   it) },
        d.removed.size.takeIf { it > 0 }?.let { stringResource(R.string.diff_removed, it) },
        d.broken.size.takeIf { it > 0 }?.let { stringResource(R.string.diff_broken, it) },
    ).joinToString(" · ")

// Draws one selectable site row with its check box, name, badges and metadata line.
@Composable
internal fun SiteCheckRow(
    model: CatalogModel,
    site: Site,
    checked: Boolean,
    isNew: Boolean,
    onClick: () -> Unit,
) {
    // Health is looked up for this site in the model. failing drives the red metadata colour, and
    // the record's reason feeds the failure text.
    val editor = model.editor
    val health = model.health[site]
    val failing = model.health.failing(site)
    // The whole row is the tap target and is disabled while saving. The heightIn keeps it at least
    // 56 dp tall.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = !editor.saving, onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so the box only displays the state and taps go to the row's
        // clickable.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(checkedColor = ember, checkmarkColor = onEmber),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(site.name, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (isNew) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.new_badge),
                        style = Type.caption,
                        color = ember,
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(ember.copy(alpha = 0.16f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
                // JAR sites get an extra tag after the name and after any new badge.
                if (site.kind == SiteKind.JAR) {
                    Spacer(Modifier.width(6.dp))
                    JarTag()
                }
            }
            // Pinned wins over failing in the status text. The failing text needs a health record
            // and reads failing·reason, for example "failing·timeout" when the reason maps to the
            // timeout string.
            val pinned = model.health.isPinned(site)
            val status = when {
                pinned -> stringResource(R.string.site_pinned)
                failing && health != null -> "${stringResource(R.string.site_failing)}·${reasonText(health.reason)}"
                else -> ""
            }
            // CMS sites omit the engine label. Every other kind shows it.
            val engine = if (site.kind == SiteKind.CMS) "" else stringResource(R.string.site_engine)
            // The metadata line turns danger-red whenever the site is failing, even when the
            // status text shows pinned.
            Text(
                meta(
                    stringResource(if (site.searchable) R.string.site_search else R.string.site_browse),
                    engine,
                    host(site),
                    status,
                ),
                style = Type.caption,
                color = if (failing) danger.copy(alpha = 0.85f) else muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The words for a health check's failure code (see CatalogModel.failure and checkHealthSite). */
@Composable
private fun reasonText(reason: String): String = stringResource(when (reason) {
    "timeout" -> R.string.site_timeout
    "network" -> R.string.site_network
    "access" -> R.string.site_access
    "policy" -> R.string.err_policy
    "silent", "empty" -> R.string.site_silent
    "noplay" -> R.string.err_unresolved
    "detail" -> R.string.no_episodes
    else -> R.string.site_format
})

/**
 * Filter input is cut to 60 characters, so pasting 100 characters keeps the first 60.
 */
private const val QUERY_MAX = 60

/**
 * A search field with a hint. BasicTextField has no placeholder, so the hint is drawn beneath it
 * while the value is empty.
 */
@Composable
fun FilterField(value: String, change: (String) -> Unit, hint: String) {
    Row(
        Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp))
            .background(tile).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = muted)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) Text(hint, color = faint, style = Type.body)
            BasicTextField(
                value, { change(it.take(QUERY_MAX)) }, Modifier.fillMaxWidth(),
                textStyle = Type.body.copy(color = paper), singleLine = true,
                cursorBrush = SolidColor(ember)
            )
        }
        // The clear button appears only when there is text, and it sends an empty query through
        // the same change callback.
        if (value.isNotEmpty()) IconButton({ change("") }, Modifier.size(32.dp)) {
            Icon(Icons.Default.Close, null, Modifier.size(16.dp), tint = muted)
        }
    }
}

// A site's host, bare; empty when the address can't be parsed.
fun host(site: Site): String =
    runCatching { URI(site.api).host }.getOrNull().orEmpty()

/**
 * A null issue, and any issue not listed, falls through to the bad-type text.
 */
@Composable
fun issueText(issue: SiteIssue?): String = stringResource(when (issue) {
    SiteIssue.PLUGIN -> R.string.needs_plugin
    SiteIssue.KEY -> R.string.bad_key
    SiteIssue.ADDRESS -> R.string.bad_address
    SiteIssue.RULE -> R.string.bad_rule
    SiteIssue.FORM -> R.string.bad_form
    SiteIssue.EXT -> R.string.bad_ext
    else -> R.string.bad_type
})

// Lazy list item builders for the sheet body (status, repository picker, site selection and the
// kept list) and the item keys they are listed under.

@Composable
fun LazyItemScope.statusItem(model: CatalogModel) {
    // The read status followed by a 10 dp gap, as one list item.
    ReadStatus(model)
    Spacer(Modifier.height(10.dp))
}

@Composable
fun LazyItemScope.repoPickItem(editor: ConfigEditor) {
    // The header names how many repositories the editor lists, in the accent colour.
    Text(
        stringResource(R.string.repo_pick, editor.repositories.size),
        color = ember, style = Type.body,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/** Lazy list key of a repository row. */
fun repoKey(pair: Pair<*, *>): Any = "repo:" + pair.second

/**
 * Builds the Sites header, the three selection pills and, for a long catalog, the filter field
 * bound to the query state that SheetBody reads.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LazyItemScope.sitesItem(
    shown: List<Site>,
    kept: List<Site>,
    editor: ConfigEditor,
    filterText: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionHeader(stringResource(R.string.sites_title))
        val shownKeys = shown.map { it.key }.toSet()
        // The visible keys are the catalog keys not kept, plus the kept keys, and the query plays
        // no part. For example, shown {a, b} and kept {c} give {a, b, c}.
        val visibleKeys = shownKeys + kept.map { it.key }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Lit when every visible key is checked and there is at least one. Pressing it
            // replaces the selection with all visible keys.
            Pill(
                stringResource(R.string.select_all),
                editor.checked.containsAll(visibleKeys) && visibleKeys.isNotEmpty(),
                { editor.select(visibleKeys) },
            )
            // Lit when no visible key is checked, which includes the case of having no visible
            // keys at all. Pressing it clears the selection.
            Pill(
                stringResource(R.string.select_none),
                editor.checked.none { it in visibleKeys },
                { editor.select(emptySet()) },
            )
            // Never shown as selected. Pressing it replaces the selection with the searchable
            // sites from editor.choices.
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

/**
 * The filter is read and written through the MutableState shared with SheetBody. The field appears
 * only when editor.choices has 13 or more entries, and the change lambda is remembered so the same
 * instance is passed on each recomposition.
 */
private fun currentFilter(filterText: MutableState<String>): String = filterText.value

private fun setFilter(filterText: MutableState<String>, q: String) {
    filterText.value = q
}

/** Lazy list key of a site row. */
fun siteKey(site: Site): Any = "s:" + site.key

/** Header of the kept-sites section: title with the count, and a hint. */
@Composable
fun LazyItemScope.keptItem(kept: List<Site>) {
    // The kept header takes the full kept list, so the count is the total and not the number left
    // after filtering.
    Column(
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            stringResource(R.string.kept_title, kept.size),
            color = paper, style = Type.label,
        )
        Text(
            stringResource(R.string.kept_hint),
            color = muted, style = Type.caption,
        )
    }
}
