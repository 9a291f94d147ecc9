/*
 * Renders the lazy-list item at index i as one line: the site's name, a middle dot, then the text
 * that issueText returns for the site's issue.
 */
package dev.melvito.player

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Site

class SheetItemText(val items: List<Site>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val site = items[i]
        // The 6 dp vertical padding spaces the lines, drawn in the faint colour and caption style.
        Text(site.name + " · " + issueText(site.issue), Modifier.padding(vertical = 6.dp), color = faint, style = Type.caption)
    }
}
