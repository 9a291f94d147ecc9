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

@Composable
fun ConfigSheet(model: CatalogModel) {
    val editor = model.editor
    // With no configuration open, nothing is drawn, including both prompts.
    val config = editor.current ?: return
    val showSaveDialog = remember { mutableStateOf(false) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    // Back press and outside dismissal both go through close, so neither can drop unsaved edits
    // without the save prompt.
    BackHandler { ::close.let { command -> command(editor, showSaveDialog) } }
    val density = LocalDensity.current
    val insets = WindowInsets.systemBars
    val topInset = with(density) { insets.getTop(density).toDp() }
    val bottomInset = with(density) { insets.getBottom(density).toDp() }
    // Platform default width is off, so the dialog spans the window and the system bar insets
    // below keep the sheet clear of the bars.
    Dialog(
        onDismissRequest = { close(editor, showSaveDialog) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Screens 600dp or wider get a 32dp margin instead of 10dp.
        val wide = LocalConfiguration.current.screenWidthDp >= 600
        Box(
            Modifier
                .fillMaxSize()
                .padding(top = topInset, bottom = bottomInset)
                .imePadding()
                .padding(if (wide) 32.dp else 10.dp),
            contentAlignment = Alignment.Center
        ) {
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
    // Both prompts sit outside the sheet's dialog and open as separate dialogs above it.
    if (showSaveDialog.value) {
        AlertDialog(
            onDismissRequest = { ::dismissSaveDialog.let { command -> command(showSaveDialog) } },
            confirmButton = { SaveConfirmButton(editor, showSaveDialog) },
            dismissButton = { SaveDismissButton(showSaveDialog) },
            text = { SaveText() },
            containerColor = raised
        )
    }
    if (showDiscardDialog.value) {
        AlertDialog(
            onDismissRequest = { ::dismissDiscardDialog.let { command -> command(showDiscardDialog) } },
            confirmButton = { DiscardConfirmButton(editor, showDiscardDialog) },
            dismissButton = { DiscardDismissButton(showDiscardDialog) },
            text = { DiscardText(config) },
            containerColor = raised
        )
    }
}

private fun close(editor: ConfigEditor, showSaveDialog: MutableState<Boolean>) {
    // A save already in progress, or no unsaved changes, closes the editor at once; only unsaved
    // edits with no save running ask to save first.
    if (!editor.changed || editor.saving) editor.close() else showSaveDialog.value = true
}
