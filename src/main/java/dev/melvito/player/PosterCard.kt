package dev.melvito.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Movie

/**
 * The poster that Home, Search and the share rows show: art at [ratio] with an optional corner
 * [badge] and watch [progress], the title under it. [onSample] gets the art's real ratio.
 */
@Composable
fun PosterCard(
    catalog: CatalogModel,
    movie: Movie,
    badge: String?,
    progress: Float?,
    ratio: Float = PORTRAIT,
    onSample: ((Float) -> Unit)? = null,
    onClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().pressable(onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box {
            Poster(catalog, movie, Modifier.fillMaxWidth(), ratio, onSample)
            if (badge != null) CornerBadge(badge, Modifier.align(Alignment.TopStart).padding(6.dp))
            if (progress != null && progress > 0f) {
                ProgressLine(progress, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp))
            }
        }
        Text(movie.name, color = paper, style = Type.label, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (movie.note.isNotBlank()) {
            Text(movie.note, color = muted, style = Type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
