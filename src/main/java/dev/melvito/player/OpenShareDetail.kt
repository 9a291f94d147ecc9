package dev.melvito.player

import dev.melvito.vod.Movie

// Opens the detail screen for a movie found through a share.
internal class OpenShareDetail(val catalog: CatalogModel, val share: Share, val movie: Movie) :
    Function0<Unit> {
    override fun invoke() {
        // The detail screen opens on the share's site, whatever site the movie came from.
        catalog.detail(share.site, movie)
    }
}
