package dev.melvito.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun Note(text: String, color: Color, icon: ImageVector? = null) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The spacer comes with the icon, so text without one stays flush at the start.
        if (icon != null) {
            // A null content description leaves the icon decorative, so the text alone carries the
            // meaning.
            Icon(icon, null, tint = color, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = color, style = Type.caption)
    }
}

/**
 * Zero counts are dropped, so added=2, removed=0, broken=1 yields two phrases joined by " · ", and
 * an empty diff yields an empty string.
 */
@Composable
fun diffText(d: ConfigDiff): String =
    listOfNotNull(
        d.added.size.takeIf { it > 0 }?.let { stringResource(R.string.diff_added,   it) },
        d.removed.size.takeIf { it > 0 }?.let { stringResource(R.string.diff_removed, it) },
        d.broken.size.takeIf { it > 0 }?.let { stringResource(R.string.diff_broken, it) },
    ).joinToString(" · ")
