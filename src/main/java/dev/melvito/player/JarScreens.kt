package dev.melvito.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The RowScope receiver means these labels can only be called inside a Row, such as a button's
 * content slot.
 */
@Composable
private fun RowScope.notNowLabel() {
    Text(stringResource(R.string.not_now), color = muted)
}

@Composable
private fun RowScope.jarUpdatePluginLabel() {
    Text(
        stringResource(R.string.jar_update_plugin),
        color = ember,
    )
}

@Composable
private fun RowScope.openSettingsLabel() {
    Text(
        stringResource(R.string.plugin_open_settings),
        color = ember,
    )
}

@Composable
private fun RowScope.tryAgainLabel() {
    Text(
        stringResource(R.string.plugin_try_again),
        color = paper,
    )
}
