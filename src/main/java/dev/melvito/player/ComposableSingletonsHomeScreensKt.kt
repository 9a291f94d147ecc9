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
object ComposableSingletonsHomeScreensKt {

    /**
     * The RowScope receiver means this lambda can only fill a Row-based slot, such as button
     * content. Plain `() -> Unit` values fit slots without a scope, like dialog titles and text.
     */
    internal val `lambda$_211187031`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pick_site))
    }

    internal val `lambda$748164708`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }

    internal val `lambda$_1324516116`: @Composable () -> Unit = {
        Text(stringResource(R.string.resume_gone))
    }

    /**
     * The LazyItemScope receiver ties this header to list item slots. The LazyGridItemScope values
     * further down serve grid cells and cannot be swapped with these.
     */
    internal val `lambda$1080856114`: @Composable LazyItemScope.() -> Unit = {
        PickerHeader(stringResource(R.string.recent_sites))
    }

    internal val `lambda$888079451`: @Composable LazyItemScope.() -> Unit = {
        PickerHeader(stringResource(R.string.all_scopes))
    }

    /**
     * The vertical padding of 14dp keeps the no-results line from hugging neighbouring list items.
     */
    internal val `lambda$_1408706981`: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.search_sites_none), Modifier.padding(0.dp, 14.dp), color = muted, style = Type.body)
    }

    /**
     * The 4dp spacer sets the gap between the 18dp icon and its label. The same spacing is used in
     * the add-config row.
     */
    internal val `lambda$_753884801`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.retry))
    }

    /**
     * The 12dp size with a 1.5dp stroke keeps this spinner small enough to sit inline beside text.
     */
    internal val `lambda$916979519`: @Composable () -> Unit = {
        CircularProgressIndicator(Modifier.size(12.dp), ember, 1.5.dp)
    }

    /**
     * This 7dp dot has no text or description, so assistive tech gets nothing from it. Any meaning
     * it signals must also appear elsewhere.
     */
    internal val `lambda$_102464074`: @Composable () -> Unit = {
        Box(Modifier.size(7.dp).clip(CircleShape).background(danger))
    }

    internal val `lambda$1222089958`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear_all), color = muted)
    }

    internal val `lambda$_580994191`: @Composable () -> Unit = {
        Icon(Glyph.History, null, Modifier.size(16.dp), muted)
    }

    internal val `lambda$32943040`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Default.Search, stringResource(R.string.no_search))
    }

    internal val `lambda$_2130691344`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    /**
     * The box fills the cell width and centres the spinner, so it sits mid-row rather than at the
     * start edge.
     */
    internal val `lambda$_1599151420`: @Composable LazyGridItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(22.dp), ember, 2.dp)
        }
    }

    /**
     * The close icon is the only content here, so it carries its own content description. The
     * icon-plus-text rows can pass null because their text already names the action.
     */
    internal val `lambda$_1026720038`: @Composable () -> Unit = {
        Box(Modifier.size(22.dp).clip(CircleShape).background(faint), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Close, stringResource(R.string.close_search), Modifier.size(14.dp), ink)
        }
    }

    internal val `lambda$1061937654`: @Composable () -> Unit = {
        Column(Modifier.padding(bottom = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Heading semantics let screen readers jump to this title. Removing it keeps the look
            // but loses that navigation.
            Text(stringResource(R.string.tools), Modifier.semantics { heading() }, paper, style = Type.display)
            Text(stringResource(R.string.more_subtitle), color = muted, style = Type.label)
        }
    }

    internal val `lambda$_393877150`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save), color = ember)
    }

    internal val `lambda$_828382748`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$_1243522135`: @Composable () -> Unit = {
        Text(stringResource(R.string.tmdb_token))
    }

    internal val `lambda$1100035299`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear_cache), color = danger)
    }

    internal val `lambda$665529701`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$250390314`: @Composable () -> Unit = {
        Text(stringResource(R.string.clear_cache_q))
    }

    internal val `lambda$_2114346133`: @Composable () -> Unit = {
        Text(stringResource(R.string.clear_cache_hint))
    }

    internal val `lambda$_2135525146`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$_307752473`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp), ember)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.add_config), color = ember, style = Type.label)
    }

    internal val `lambda$_262330906`: @Composable () -> Unit = {
        Text(stringResource(R.string.config_detail))
    }

    /**
     * The same text appears below as a RowScope value because the two slots expect different
     * receiver types.
     */
    internal val `lambda$_1450360995`: @Composable () -> Unit = {
        Text(stringResource(R.string.remove_config), color = danger)
    }

    internal val `lambda$_569521056`: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null, tint = danger)
    }

    internal val `lambda$1201888747`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove_config), color = danger)
    }

    internal val `lambda$590619689`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$582725897`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.check_sites))
    }

    internal val `lambda$296640754`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_update_install), color = ember)
    }

    internal val `lambda$767997104`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_update_later))
    }

    internal val `lambda$_1987343989`: @Composable () -> Unit = {
        Text(stringResource(R.string.app_update_required_title))
    }

    internal val `lambda$_60861013`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.play))
    }

    internal val `lambda$_1368003411`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$_1962569038`: @Composable () -> Unit = {
        Text(stringResource(R.string.link))
    }

    internal val `lambda$1723512013`: @Composable () -> Unit = {
        Text(stringResource(R.string.url))
    }

    internal val `lambda$_1624288340`: @Composable () -> Unit = {
        Text(stringResource(R.string.link_hint))
    }

    internal val `lambda$_330071125`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }

    internal val `lambda$_1368655699`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear))
    }

    internal val `lambda$_783562318`: @Composable () -> Unit = {
        Text(stringResource(R.string.diagnostics))
    }

    internal val `lambda$_477895184`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear))
    }

    internal val `lambda$_1760067470`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$1734827128`: @Composable () -> Unit = {
        Text(stringResource(R.string.clear_question))
    }

}
