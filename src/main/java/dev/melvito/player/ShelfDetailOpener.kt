/*
 * Click callback that opens catalog detail for its movie, using the site of the shelf it came
 * from.
 */
package dev.melvito.player

import dev.melvito.vod.Movie

internal class ShelfDetailOpener constructor(
    private val catalog: CatalogModel,
    private val shelf: Shelf,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        catalog.detail(shelf.site, movie)
    }
}
