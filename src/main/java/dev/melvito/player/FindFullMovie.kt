package dev.melvito.player

import dev.melvito.vod.Movie
import dev.melvito.vod.Site

/** Fetch `m`'s complete metadata by ID, or null if the source no longer has it. */
internal suspend fun CatalogModel.findFullMovie(site: Site, m: Movie): Movie? =
    io.page(site, id = m.id).movies.firstOrNull { it.id == m.id }
