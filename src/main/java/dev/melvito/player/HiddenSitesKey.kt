/*
 * Maps a list index to the key computed for the site at that index.
 */
package dev.melvito.player

import dev.melvito.vod.Site

private class HiddenSitesKey(
    private val key: (Site) -> Any,
    private val items: List<Site>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
