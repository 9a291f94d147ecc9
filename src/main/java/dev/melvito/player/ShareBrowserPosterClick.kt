/*
 * Handles a poster click. Entries flagged as title open catalog detail for the share's site, and
 * any other entry passes its path to go.
 */
package dev.melvito.player

import dev.melvito.vod.Movie

internal class ShareBrowserPosterClick(
    private val entry: ShareEntry,
    private val catalog: CatalogModel,
    private val share: Share,
    private val go: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (entry.title) {
            catalog.detail(
                share.site,
                Movie(entry.path, entry.name, "", entry.poster, "", "", emptyList())
            )
            return
        }
        go(entry.path)
    }
}
