package dev.melvito.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI

private fun hideSheet(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun removeConfigText(subscription: Subscription) {
    Text(stringResource(R.string.remove_config_q, configTitle(subscription)))
}

@Composable
private fun removeConfigButton(editor: ConfigEditor, state: MutableState<Boolean>) {
    // The sheet is hidden before remove() runs, so it stays closed even if the removal throws.
    TextButton(onClick = { state.value = false; editor.remove() }) {
        Text(stringResource(R.string.remove))
    }
}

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
        // URI throws on a malformed address, and host is null for relative or opaque addresses.
        // Both cases become an empty string, so the local-config label is used instead.
        runCatching { URI(c.address).host }.getOrNull().orEmpty()
    }
    // ifBlank is inline, which lets stringResource be called here in the composable context.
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
    val title = configTitle(subscription)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 14.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(toneFor(title)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                title.take(1).uppercase(),
                color = paper,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(14.dp))
        // The weight gives this column the leftover width, so the two icon buttons stay at the end
        // and a long name is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            // Section eyebrow instead of a title — the config's own name
            // below is the actual title.
            Text(stringResource(R.string.config_detail), color = muted, style = Type.caption)
            // The editor's name wins over the derived title and falls back to it while blank.
            Text(
                model.editor.name.ifBlank { title },
                style = Type.title.copy(fontSize = 20.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Header actions: back to the options catalog, and close.
        IconButton(onClick = onBack, enabled = !model.editor.saving) {
            Icon(Icons.Outlined.Tune, contentDescription = stringResource(R.string.config_options), tint = cyan)
        }
        IconButton(onClick = onClose) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.close), tint = cyan)
        }
    }
}
