package dev.melvito.player

import dev.melvito.vod.Movie

internal class PosterRowDetailAction(private val catalog: CatalogModel,
                           private val share: Share,
                           private val movie: Movie) : Function0<Unit> {
    /**
     * Opens detail for the movie under the share's site.
     */
    override fun invoke() {
        catalog.detail(share.site, movie)
    }
}
