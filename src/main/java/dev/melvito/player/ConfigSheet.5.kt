package dev.melvito.player

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    Text(stringResource(R.string.source_url), color = muted, style = Type.caption)
    if (editing.value) {
        // Read once so the text field and the save button's enabled check use the same value in
        // this composition.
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
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Saving is allowed only for a non-blank address and not while the editor is reading.
            Button(
                onClick = { confirmAddress(editor = editor, editing = editing, address = address) },
                enabled = current.isNotBlank() && !editor.reading,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = paper, contentColor = ink)
            ) { Text(saveLabel()) }
            TextButton(onClick = { cancelEditing(editing) }) { Text(cancelLabel()) }
            // Pushes the file-pick action to the far end, away from save and cancel.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { pickFile(launcher) }) { Text(pickLabel()) }
        }
    } else {
        val style = Type.body.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp)
        // An empty source shows the local-file label. Otherwise the collapsed view shows the
        // masked address on one line with an ellipsis, and the expanded view shows the full
        // address on up to six lines.
        if (source.isEmpty()) Text(stringResource(R.string.local_file_source), color = paper, style = Type.body)
        else Text(
            text = if (expanded.value) source else maskedAddress(source),
            color = paper,
            style = style,
            maxLines = if (expanded.value) 6 else 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Show and copy need an address, so a local file gets neither.
            if (source.isNotEmpty()) {
                SmallAction(
                    text = stringResource(if (expanded.value) R.string.hide_full else R.string.show_full),
                    onClick = { toggleExpanded(expanded) }
                )
                // Copies the full source even while the masked form is shown. The label switches
                // to the copied text whenever the copied flag is set.
                SmallAction(
                    text = stringResource(if (copied.value) R.string.copied else R.string.copy),
                    icon = Glyph.copy,
                    onClick = { copyAddress(manager = manager, address = source, copied = copied) }
                )
            }
            // Pushes the change or re-pick action to the far end of the row.
            Spacer(Modifier.weight(1f))
            // A local-file source has no link to edit, so the end slot offers picking a file again
            // instead.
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
