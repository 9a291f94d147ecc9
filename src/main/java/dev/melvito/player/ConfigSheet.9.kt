package dev.melvito.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Site
import dev.melvito.vod.SiteIssue
import java.net.URI

private const val QUERY_MAX = 60

@Composable
fun FilterField(value: String, change: (String) -> Unit, hint: String) {
    Row(
        Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp))
            .background(tile).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = muted)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The Box stacks its children, so the hint sits under the field and shows only while
            // the value is empty.
            if (value.isEmpty()) Text(hint, color = faint, style = Type.body)
            // Input is cut to QUERY_MAX characters rather than rejected, so a longer paste keeps
            // only its first 60 characters.
            BasicTextField(
                value, { change(it.take(QUERY_MAX)) }, Modifier.fillMaxWidth(),
                textStyle = Type.body.copy(color = paper), singleLine = true,
                cursorBrush = SolidColor(ember)
            )
        }
        // The clear button appears only when there is text, and clearing goes through change so
        // the caller's state stays the source.
        if (value.isNotEmpty()) IconButton({ change("") }, Modifier.size(32.dp)) {
            Icon(Icons.Default.Close, null, Modifier.size(16.dp), tint = muted)
        }
    }
}

// A site's host, bare; empty when the address can't be parsed.
fun host(site: Site): String =
    runCatching { URI(site.api).host }.getOrNull().orEmpty()

@Composable
fun issueText(issue: SiteIssue?): String = stringResource(when (issue) {
    SiteIssue.PLUGIN -> R.string.needs_plugin
    SiteIssue.KEY -> R.string.bad_key
    SiteIssue.ADDRESS -> R.string.bad_address
    SiteIssue.RULE -> R.string.bad_rule
    SiteIssue.FORM -> R.string.bad_form
    SiteIssue.EXTENSION -> R.string.bad_ext
    else -> R.string.bad_type
})
