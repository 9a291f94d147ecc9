/*
 * Renders one row of a lazy list of label/value pairs. The row shows the label above the host
 * parsed from the value, with a trailing arrow. Tapping the row copies the full value to the
 * system clipboard and shows a short toast through the editor's context. Taps are disabled while
 * the editor is reading.
 */
package dev.melvito.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URI

internal class SheetPairItem(
    private val items: List<Pair<String, String>>,
    private val ed: ConfigEditor,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // The index must lie within items, or this throws.
        val (label, value) = items[index]
        // Shows only the host part of the address; empty when it cannot be parsed.
        val host = runCatching { URI(value).host }.getOrNull().orEmpty()
        val shape = RoundedCornerShape(10.dp)
        // Clip is applied before clickable so the press ripple stays inside the 10dp rounded
        // corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .clickable(enabled = !ed.reading) {
                    val clip = ed.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the whole value as plain text, not just the host that is shown.
                    clip.setPrimaryClip(ClipData.newPlainText("EVE Beam", value))
                    Toast.makeText(ed.context, "复制成功", Toast.LENGTH_SHORT).show()
                }
                .heightIn(min = 52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1 gives the text column all width left beside the icon, so long labels
            // are ellipsized instead of pushing the arrow off.
            Column(Modifier.weight(1f)) {
                Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(host, style = Type.caption, color = muted)
            }
            // A null content description keeps this decorative arrow out of accessibility
            // announcements.
            Icon(Icons.Default.KeyboardArrowRight, null, tint = muted)
        }
    }
}
