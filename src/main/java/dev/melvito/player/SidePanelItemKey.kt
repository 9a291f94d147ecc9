/*
 * Adapts a key function of index and episode into an index-only key for list items.
 */
package dev.melvito.player

import dev.melvito.vod.Episode

/** Key for episode list items. */
internal class SidePanelItemKey(
    private val key: (Int, Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any {
    /**
     * The episode is read from items[i] before key is called.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
