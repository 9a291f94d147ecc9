package dev.melvito.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each slot content is a top-level val created once, so callers pass the same lambda instance on
 * every recomposition and the receiving composable can skip when its other inputs are unchanged.
 */
private val editIcon: @Composable () -> Unit = {
    Icon(Glyph.moreHoriz, stringResource(R.string.share_edit), tint = muted)
}

private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = paper)
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, which place their content
 * in a row.
 */
private val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry), color = ember)
}

private val addressLabel: @Composable () -> Unit = { Text(stringResource(R.string.share_address)) }

private val userLabel: @Composable () -> Unit = { Text(stringResource(R.string.share_user)) }

private val passwordLabel: @Composable () -> Unit = { Text(stringResource(R.string.share_password)) }

private val nameLabel: @Composable () -> Unit = { Text(stringResource(R.string.share_name)) }

private val removeButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.share_remove), color = danger) }

private val connectButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.share_connect)) }

private val backIconAlt: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = paper) }

private val foldersButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.lib_folders), color = ember) }
