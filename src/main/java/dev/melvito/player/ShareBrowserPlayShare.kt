/*
 * Builds a coroutine block that asks the catalog to play a share entry at path through the given
 * player.
 */
package dev.melvito.player

import kotlinx.coroutines.CoroutineScope

internal fun ShareBrowserPlayShare(
    catalog: CatalogModel,
    player: PlaybackModel,
    share: Share,
    path: String,
    entry: ShareEntry,
): suspend CoroutineScope.() -> Unit = {
    catalog.playShare(player, share, path, entry)
}
