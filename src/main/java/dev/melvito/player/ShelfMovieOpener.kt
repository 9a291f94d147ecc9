/*
 * Opens the detail view for one movie through the catalog, together with the shelf's site.
 */
package dev.melvito.player

import dev.melvito.vod.Movie

private class ShelfMovieOpener(
    private val catalog: CatalogModel,
    private val shelf: Shelf,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        catalog.detail(shelf.site, movie)
    }
}
