/*
 * No-argument callback that hands its fixed list of site and movie pairs to catalog.openBest.
 */
package dev.melvito.player

import dev.melvito.vod.Movie
import dev.melvito.vod.Site

internal class GroupOpener constructor(
    private val catalog: CatalogModel,
    private val group: List<Pair<Site, Movie>>,
) : () -> Unit {
    override fun invoke() {
        catalog.openBest(group)
    }
}
