package dev.melvito.player

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * The subscription link: it can be revealed, copied or edited, and a config file can be
 * imported instead. An edited link is read only once it is confirmed.
 */
@Composable
private fun LinkCard(model: CatalogModel) {
    val editor = model.editor
    val clipboard = LocalClipboardManager.current
    // This is empty when there is no current subscription, so reveal and copy then show or copy an
    // empty string.
    val address = editor.current?.address.orEmpty()
    var revealed by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var link by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    // The picker returns null when the user backs out, and nothing is imported in that case.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importFile(uri)
    }

    Column {
        if (editing) {
            OutlinedTextField(
                value = link,
                // Pasted or typed links are capped at 8192 characters.
                onValueChange = { link = it.take(8192) },
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    IconButton(onClick = {
                        clipboard.getText()?.text?.trim()?.let { link = it.take(8192) }
                    }) {
                        Icon(Icons.Outlined.ContentPaste, null, Modifier.size(20.dp), tint = ember)
                    }
                },
                textStyle = Type.caption,
            )
            Row {
                SmallAction(stringResource(R.string.read_link), Icons.Default.Check) {
                    // The field closes before the read starts, so progress and errors appear in
                    // ReadStatus below rather than beside the field.
                    editing = false
                    editor.read(link)
                }
                SmallAction(stringResource(R.string.cancel)) { editing = false }
                SmallAction(stringResource(R.string.import_file)) {
                    // The picker offers JSON, any text type and generic binary files.
                    pickFile.launch(arrayOf("application/json", "text/*", "application/octet-stream"))
                }
            }
        } else {
            if (revealed) {
                Text(address, style = Type.caption, color = muted)
            }
            Row {
                SmallAction(stringResource(if (revealed) R.string.hide_link else R.string.show_link)) {
                    revealed = !revealed
                }
                SmallAction(stringResource(if (copied) R.string.copied else R.string.copy_link)) {
                    clipboard.setText(AnnotatedString(address))
                    copied = true
                }
                SmallAction(stringResource(R.string.edit_link)) {
                    // Editing starts from the saved address, so Cancel leaves the subscription as
                    // it was and only Read link passes the edited text on.
                    link = address
                    editing = true
                }
                SmallAction(stringResource(R.string.import_file)) {
                    pickFile.launch(arrayOf("application/json", "text/*", "application/octet-stream"))
                }
            }
        }
        ReadStatus(model)
    }
}

@Composable
private fun SmallAction(label: String, icon: ImageVector? = null, onClick: () -> Unit) {
    // The minimum height keeps small text buttons at least 40dp tall to tap.
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 40.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = ember)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, style = Type.label, color = ember)
    }
}

@Composable
private fun ReadStatus(model: CatalogModel) {
    val editor = model.editor
    // Without a saved subscription there is nothing to compare or retry, so no status is shown.
    val saved = editor.current ?: return
    // Order matters here. A running read hides any earlier result, an error hides a stale fresh
    // result, and a replaced source is reported instead of a site diff.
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
            // Retry reads the address last given to the editor, or the saved address when that is
            // empty.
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
        // A saved entry with no address only gets this note when no read result or error is
        // present.
        saved.address.isEmpty() -> Note(stringResource(R.string.local_no_update), color = faint)
    }
}
