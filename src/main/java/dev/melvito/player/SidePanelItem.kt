/*
 * Renders one tappable row of an episode list inside a lazy list, showing the episode at index i
 * of items. A row is highlighted when i equals the session's current index. Tapping it runs a
 * SidePanelItemClick, which jumps the model to that index and then calls close.
 */
package dev.melvito.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Episode

/** Selectable list row. */
@Composable
internal fun LazyItemScope.SidePanelItem(
    i: Int,
    items: List<Episode>,
    session: PlaySession,
    model: PlaybackModel,
    close: () -> Unit,
) {
    val episode = items[i]
    // Selection compares positions rather than episodes, so a duplicate episode at another index
    // stays unselected.
    val selected = i == session.index
    // Remembered per model, index and close, so recomposition reuses the handler until one of them
    // changes.
    val onClick = remember(model, i, close) { SidePanelItemClick(model, i, close) }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) ember.copy(alpha = 0.14f) else tile)
            .clickable(onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title the width left over after the trailing icon; a long title is
        // cut to two lines with an ellipsis.
        Text(
            episode.title,
            modifier = Modifier.weight(1f),
            color = if (selected) ember else paper,
            style = Type.body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The play glyph has no content description.
        if (selected) Icon(Glyph.play, null, Modifier.size(18.dp), ember)
    }
}
