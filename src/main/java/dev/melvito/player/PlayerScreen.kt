/*
 * Small shared UI pieces for the player: a keep-watching label usable inside a Row, a muted close
 * icon with a spoken description, and two LazyListScope helpers for list messages.
 */
package dev.melvito.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.keepWatchingLabel() {
    Text(
        stringResource(R.string.keep_watching),
        color = paper.copy(alpha = 0.8f),
    )
}

@Composable
internal fun closeIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = muted,
    )
}

/**
 * Each call adds one list item with the same 14dp padding; the invalid variant uses danger color
 * and caption style.
 */
internal fun LazyListScope.sourceNoneLabel() {
    item { Text(stringResource(R.string.source_none), modifier = Modifier.padding(14.dp), color = muted, style = Type.body) }
}

internal fun LazyListScope.invalidLabel() {
    item { Text(stringResource(R.string.invalid), modifier = Modifier.padding(14.dp), color = danger, style = Type.caption) }
}
