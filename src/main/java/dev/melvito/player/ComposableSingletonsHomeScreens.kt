/*
 * Holds fixed composable lambdas as vals on a single object, so each one is built once and the
 * same instance is handed to screens as slot content: button labels, dialog texts, list items,
 * spinners and icons. The receiver type of each lambda decides which slots accept it: RowScope
 * fits button content, LazyItemScope fits lazy list items, LazyGridItemScope fits lazy grid cells,
 * and plain lambdas fit any no-receiver slot. None of them takes parameters or holds state. All
 * text is looked up with stringResource when the lambda composes, so it follows the current
 * locale.
 */
package dev.melvito.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Shared, stateless composable lambdas used by the home screens. */
object ComposableSingletonsHomeScreens {

    /**
     * The RowScope receiver matches a Material3 button's content slot, and the label takes that
     * button's content color because no color is set here.
     */
    internal val pickSiteButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pick_site))
    }

    internal val closeButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }

    /**
     * With no receiver, this can go into any composable slot without a scope, unlike the RowScope
     * labels.
     */
    internal val resumeGoneText: @Composable () -> Unit = {
        Text(stringResource(R.string.resume_gone))
    }

    /**
     * Meant for a lazy list item block, as its LazyItemScope receiver requires; PickerHeader
     * supplies the layout.
     */
    internal val recentSitesHeader: @Composable LazyItemScope.() -> Unit = {
        PickerHeader(stringResource(R.string.recent_sites))
    }

    internal val allScopesHeader: @Composable LazyItemScope.() -> Unit = {
        PickerHeader(stringResource(R.string.all_scopes))
    }

    /**
     * The positional padding is horizontal 0dp and vertical 14dp, which gives the text 14dp of
     * space above and below.
     */
    internal val searchSitesNoneItem: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.search_sites_none), Modifier.padding(0.dp, 14.dp), color = muted, style = Type.body)
    }

    /**
     * The 18dp icon has a null content description, so accessibility services read only the label;
     * the 4dp spacer separates the icon from the text.
     */
    internal val retryWithIconButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.retry))
    }

    /**
     * The positional arguments are modifier, color and stroke width, giving a 12dp ring drawn with
     * a 1.5dp stroke.
     */
    internal val smallSpinner: @Composable () -> Unit = {
        CircularProgressIndicator(Modifier.size(12.dp), ember, 1.5.dp)
    }

    /**
     * clip comes before background so the fill is painted inside the circle; in the reverse order
     * the 7dp square would be painted in full.
     */
    internal val errorDot: @Composable () -> Unit = {
        Box(Modifier.size(7.dp).clip(CircleShape).background(danger))
    }

    internal val clearAllButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear_all), color = muted)
    }

    internal val historyIcon: @Composable () -> Unit = {
        Icon(Glyph.history, null, Modifier.size(16.dp), muted)
    }

    internal val noSearchItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Default.Search, stringResource(R.string.no_search))
    }

    internal val retryButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    /**
     * The cell stretches to the grid column width and centres the spinner, so its height is 22 +
     * 12 × 2 = 46dp.
     */
    internal val loadingCell: @Composable LazyGridItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(22.dp), ember, 2.dp)
        }
    }

    internal val closeSearchIcon: @Composable () -> Unit = {
        Box(Modifier.size(22.dp).clip(CircleShape).background(faint), contentAlignment = Alignment.Center) {
            // Unlike the other icons here, this one has a content description, so the close
            // control is announced by screen readers.
            Icon(Icons.Default.Close, stringResource(R.string.close_search), Modifier.size(14.dp), ink)
        }
    }

    internal val toolsHeading: @Composable () -> Unit = {
        Column(Modifier.padding(bottom = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The heading() semantics let accessibility tools jump to this title; the subtitle
            // below it has no such marking.
            Text(stringResource(R.string.tools), Modifier.semantics { heading() }, paper, style = Type.display)
            Text(stringResource(R.string.more_subtitle), color = muted, style = Type.label)
        }
    }

    /**
     * Only the confirming action is tinted; the cancel label below uses the default content color.
     */
    internal val saveButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save), color = ember)
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val tmdbTokenText: @Composable () -> Unit = {
        Text(stringResource(R.string.tmdb_token))
    }

    /**
     * The danger color marks this as a destructive action, as with the remove-config texts further
     * down.
     */
    internal val clearCacheButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear_cache), color = danger)
    }

    internal val clearCacheQuestionText: @Composable () -> Unit = {
        Text(stringResource(R.string.clear_cache_q))
    }

    internal val clearCacheHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.clear_cache_hint))
    }

    internal val addConfigButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp), ember)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.add_config), color = ember, style = Type.label)
    }

    internal val configDetailText: @Composable () -> Unit = {
        Text(stringResource(R.string.config_detail))
    }

    /**
     * This has the same text and color as removeConfigButton, but it is kept separate because a
     * lambda with a RowScope receiver cannot fill a slot that takes no receiver.
     */
    internal val removeConfigText: @Composable () -> Unit = {
        Text(stringResource(R.string.remove_config), color = danger)
    }

    /**
     * tint is passed by name because the modifier argument is skipped and left at its default.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null, tint = danger)
    }

    internal val removeConfigButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove_config), color = danger)
    }

    internal val checkSitesButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.check_sites))
    }

    /**
     * Only the install label is tinted, so it stands out next to the plain later label that
     * follows.
     */
    internal val installUpdateButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_update_install), color = ember)
    }

    internal val updateLaterButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_update_later))
    }

    internal val updateRequiredText: @Composable () -> Unit = {
        Text(stringResource(R.string.app_update_required_title))
    }

    internal val playButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.play))
    }

    internal val linkText: @Composable () -> Unit = {
        Text(stringResource(R.string.link))
    }

    internal val urlText: @Composable () -> Unit = {
        Text(stringResource(R.string.url))
    }

    internal val linkHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.link_hint))
    }

    internal val clearButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear))
    }

    internal val diagnosticsText: @Composable () -> Unit = {
        Text(stringResource(R.string.diagnostics))
    }

    /**
     * Like the other plain texts, this is a bare Text, so its style comes from whatever slot hosts
     * it.
     */
    internal val clearQuestionText: @Composable () -> Unit = {
        Text(stringResource(R.string.clear_question))
    }

}
