package dev.melvito.player

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.melvito.vod.Site
import kotlinx.coroutines.delay

/**
 * The prefixes keep lazy-list keys unique when the same site key appears in both the supported and
 * unsupported sections.
 */
private fun supportedItemKey(it: Site) = "k:${it.key}"

private fun unsupportedItemKey(it: Site) = "u:${it.key}"

private fun LazyListScope.unsupportedHeader(
    expanded: MutableState<Boolean>,
    site: List<Site>,
) {
    item {
        TextButton(
            onClick = { expanded.value = !expanded.value },
            contentPadding = PaddingValues(0.dp),
        ) {
            // The header shows the number of unsupported sites. The arrow shows whether the list
            // is expanded.
            Text(stringResource(R.string.site_unsupported_n, site.size), color = muted)
            Icon(
                if (expanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = muted,
            )
        }
    }
}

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
    // Returning before any remember call means the card shows nothing without a current config.
    // Its local state starts fresh once a config appears.
    if (editor.current == null) return
    val clipboard = LocalClipboardManager.current
    var showLinkAdd by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var link by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    // The "copied" check mark resets after a short while.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1800)
            copied = false
        }
    }

    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) {
                // A picked document replaces any pending link preview, so the confirm step is
                // dropped.
                confirming = false
                editor.read(uri = uri)
            }
        }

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
                Icon(
                    if (showLinkAdd) Icons.Default.AddLink else Icons.Default.PhoneAndroid,
                    null,
                    tint = accent,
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
                                    focusedBorderColor = accent,
                                    cursorColor = accent,
                                    focusedLabelColor = accent,
                                ),
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(
                            onClick = {
                                link = clipboard.getText()?.text ?: ""
                                confirming = false
                            },
                        ) { Icon(Icons.Default.ContentPaste, null, tint = onSurfaceDim) }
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
                        Button(
                            onClick = {
                                val target = link.trim()
                                if (confirming) {
                                    showLinkAdd = false
                                    confirming = false
                                    if (target.startsWith("http://") || target.startsWith("https://")) {
                                        editor.read(target, null)
                                    } else {
                                        editor.read(null, Uri.parse(target))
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
                    // The file picker is hidden while a link is awaiting confirmation, so only one
                    // source is pending at a time.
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
