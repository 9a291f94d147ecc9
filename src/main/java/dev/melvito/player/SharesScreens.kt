/*
 * Supplies reusable icons, field labels and button captions for the share screens, each held in a
 * top-level lambda so every caller passes the same instance. Text is read from string resources
 * during composition, so it follows the current locale.
 */
package dev.melvito.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The content description comes from a string resource, so screen readers announce the edit
 * action.
 */
internal val editIcon: @Composable () -> Unit = {
    Icon(Glyph.moreHoriz, stringResource(R.string.share_edit), tint = muted)
}

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = paper)
}

/**
 * The RowScope receiver matches Material 3 button content slots, so these captions can be passed
 * straight in as button content.
 */
internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry), color = ember)
}

internal val addressLabel: @Composable () -> Unit = { Text(stringResource(R.string.share_address)) }

internal val userLabel: @Composable () -> Unit = { Text(stringResource(R.string.share_user)) }

internal val passwordLabel: @Composable () -> Unit = { Text(stringResource(R.string.share_password)) }

internal val nameLabel: @Composable () -> Unit = { Text(stringResource(R.string.share_name)) }

internal val removeButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.share_remove), color = danger) }

internal val connectButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.share_connect)) }

internal val foldersButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.lib_folders), color = ember) }
