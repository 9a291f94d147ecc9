/*
 * Loads page n of results for a term from an existing shelf's site.
 */
package dev.melvito.player

import dev.melvito.vod.MoviePage

private class ShelfPageLoader(
  private val model: CatalogModel,
  private val old: Shelf,
  private val term: String,
  private val n: Int,
) {

  suspend fun run(): MoviePage = model.io.page(old.site, term, n)
}
