package dev.melvito.player

import dev.melvito.vod.Site

/** Like [checkHealthWhy], with default page options and no BILI exception; "" when healthy. */
internal suspend fun CatalogModel.checkHealthWhyAny(site: Site): String {
  // Unlike checkHealthWhy, details keep their default for every site kind.
  val movies = io.page(site, "", 1, fresh = true).movies
  return if (movies.isEmpty()) "empty" else playable(site, movies)
}
