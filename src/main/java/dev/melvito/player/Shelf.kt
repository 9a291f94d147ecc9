/*
 * Holds one site's paged movie listing: loaded movies, page number, more and busy flags, an
 * optional error code and a category.
 */
package dev.melvito.player

import dev.melvito.vod.Movie
import dev.melvito.vod.Site

data class Shelf(
    val site: Site,
    val movies: List<Movie> = emptyList(),
    val page: Int = 0,
    val more: Boolean = true,
    val busy: Boolean = true,
    val error: Int? = null,
    val category: String = ""
)
