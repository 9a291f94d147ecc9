/*
 * Holds reusable composable lambdas for catalog screen icons and labels, each created once with
 * the object and resolving its string resource whenever it is composed.
 */
package dev.melvito.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsCatalogScreens {
  val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = stringResource(R.string.close)
    )
  }

  val sourceUrlText: @Composable () -> Unit = {
    Text(stringResource(R.string.source_url))
  }

  /**
   * Literal text, not a string resource, so it stays the same in every locale.
   */
  val httpsUrlText: @Composable () -> Unit = {
    Text("https://…")
  }

  val configHelpText: @Composable () -> Unit = {
    Text(stringResource(R.string.config_help))
  }

  val pasteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Glyph.paste,
      contentDescription = stringResource(R.string.paste),
      tint = muted
    )
  }

  /**
   * These three take a RowScope receiver, matching content parameters typed RowScope.() -> Unit,
   * such as Material 3 button content.
   */
  val openConfigButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.open_config), color = ember)
  }

  val importLocalButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.import_local))
  }

  val modifyButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.modify))
  }
}
