/*
 * Draws one line as a pill that is highlighted when its position equals li; tapping it writes that
 * position into lineIndex.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import dev.melvito.vod.Line

class LineItem(
    private val items: List<Line>,
    private val li: Int,
    private val lineIndex: MutableIntState,
) {
  @Composable
  fun LazyItemScope.invoke(i: Int) {
    val n = items[i].name
    // This compares against the li fixed at construction, not lineIndex, so the highlight moves
    // only when a new LineItem is built.
    val sel = i == li
    val pick = remember(lineIndex, i) { { lineIndex.intValue = i } }
    Pill(n, sel, pick)
  }
}
