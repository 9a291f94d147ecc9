/*
 * Renders the filmstrip card at a lazy list index and hands FilmCard one click action that plays
 * the entry if it is the lead and picks it otherwise.
 */
package dev.melvito.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One filmstrip card: tapping the lead entry plays it, tapping any other picks it. */
class FilmstripItem(
    private val items: List<WatchEntry>,
    private val lead: WatchEntry,
    private val catalog: CatalogModel,
    private val player: PlaybackModel,
    private val wide: Boolean,
    private val play: (WatchEntry) -> Unit,
    private val pick: (WatchEntry) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val cur = items[i]
        // The lead is matched by key, not by object identity.
        val me = cur.key == lead.key
        // Rebuilt only when these inputs change, so the click lambda keeps its identity across
        // recompositions.
        val action = remember(me, play, cur, pick) {
            { if (me) play(cur) else pick(cur) }
        }
        FilmCard(catalog, player, cur, me, wide, action)
    }
}
