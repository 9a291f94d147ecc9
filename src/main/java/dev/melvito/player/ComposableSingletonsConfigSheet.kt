/*
 * Holds fixed composable content (button labels, icons and placeholder text), each built once as a
 * property of a singleton object, so callers hand the same lambda instance to slots on every
 * recomposition. Lambdas with a RowScope receiver fit row-based button content slots, plain ones
 * fit icon or label slots, and searchSitesNoneItem fits a lazy list item. No state is shared, and
 * strings come from resources each time a lambda runs inside composition.
 */
package dev.melvito.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Shared, state-free content lambdas used by the config sheet. */
internal object ComposableSingletonsConfigSheet {

    internal val mutedCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel), color = muted)
    }

    /**
     * Tinted with danger, while keepEditingButton keeps the default text color, so the two choices
     * of the discard prompt look different.
     */
    internal val discardButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.discard), color = danger)
    }

    internal val keepEditingButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.keep_editing))
    }

    internal val discardQuestionText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.discard_q))
    }

    internal val removeConfigButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.remove_config), color = danger)
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Carries its own content description because it stands alone with no text beside it.
     */
    internal val removeConfigIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete,
             contentDescription = stringResource(R.string.remove_config),
             tint = muted)
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close,
             contentDescription = stringResource(R.string.close),
             tint = muted)
    }

    internal val configNameText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.config_name))
    }

    /**
     * The LazyItemScope receiver lets this be passed straight as item content when the site list
     * is empty.
     */
    internal val searchSitesNoneItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.search_sites_none),
            modifier = Modifier.padding(vertical = 12.dp),
            color = muted,
            style = Type.body,
        )
    }

    /**
     * Icon content description is null because the adjacent Text already names the action; 18.dp
     * icon, then an 8.dp gap.
     */
    internal val removeConfigWithIconButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = null,
             modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.remove_config))
    }

    /**
     * A literal rather than a string resource, so it is the same in every locale.
     */
    internal val httpsUrlText: @Composable () -> Unit = {
        Text(text = "https://…")
    }

    internal val pasteIcon: @Composable () -> Unit = {
        Icon(imageVector = Glyph.paste, contentDescription = stringResource(R.string.paste),
             tint = muted)
    }

    internal val readLinkButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.read_link))
    }

    internal val importLocalButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.import_local))
    }

    /**
     * Same as closeIcon but fixed at 16.dp, where closeIcon keeps the Icon default size.
     */
    internal val smallCloseIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(R.string.close),
             modifier = Modifier.size(16.dp), tint = muted)
    }
}
