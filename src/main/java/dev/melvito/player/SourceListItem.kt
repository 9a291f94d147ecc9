/*
 * Draws one row in a list of alternative sources for the current playback. Each row is built from
 * the item at the given index and compared with the session to pick its labels. Tapping the row
 * asks the model to switch to that alternative. A successful switch closes the list, while a
 * failed one writes the site's name into the shared failure state.
 */
package dev.melvito.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class SourceListItem(
    private val items: List<Alternative>,
    private val session: PlaySession,
    private val model: PlaybackModel,
    private val close: () -> Unit,
    private val failedSite: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or the lookup throws.
        val alternative = items[i]
        // True when the alternative is the site and movie already playing, so only the line
        // differs.
        val same = alternative.site.key == session.site.key && alternative.movie.id == session.movie.id
        // Remembered with model, alternative and close as keys, so the same lambda is reused
        // across recompositions until one of them changes.
        val onClick: () -> Unit = remember(model, alternative, close) {
            {
                // switchSource reports success as a Boolean, which decides whether to close or to
                // record the failure.
                if (model.switchSource(alternative.site, alternative.movie, alternative.lineIndex, alternative.episodeIndex)) {
                    close()
                } else {
                    // The failure state is shared with whoever built this row, which can then show
                    // the failed site's name.
                    failedSite.value = alternative.site.name
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(tile)
                .clickable(onClick = onClick)
                .heightIn(min = 60.dp).padding(horizontal = 14.dp, vertical = 10.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(if (same) alternative.line.name else alternative.site.name, color = paper, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val lineLabel = if (same) stringResource(R.string.same_site_line) else alternative.line.name
                // The caption joins the line label, episode title and the number of episodes in
                // that line.
                Text(meta(
                    lineLabel,
                    alternative.episode.title,
                    stringResource(R.string.episode_count, alternative.line.episodes.size),
                ), color = muted, style = Type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Icon(Glyph.play, null, Modifier.size(18.dp), tint = ember)
        }
    }
}
