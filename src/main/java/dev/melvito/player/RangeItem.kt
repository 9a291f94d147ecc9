/*
 * Draws one range of episode positions as a pill, and tapping it stores that range's position in
 * range.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

class RangeItem(private val items: List<List<Int>>, private val range: MutableIntState) {
  @Composable
  fun LazyItemScope.invoke(i: Int) {
    val r = items[i]
    // Positions are zero-based but shown one-based, so [0, …, 9] reads "1–10"; an empty list
    // throws in first().
    val t = "${r.first() + 1}–${r.last() + 1}"
    val sel = i == range.intValue
    val pick = remember(range, i) { { range.intValue = i } }
    Pill(t, sel, pick)
  }
}
