package dev.melvito.player

import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind

/** Returns why a site looks broken, or "" when it's healthy. */
internal suspend fun CatalogModel.checkHealthWhy(site: Site, biliKey: String): String {
  // Only page 1 is probed, and details are requested for CMS sites alone.
  val movies = io.page(site, "", 1, details = site.kind == SiteKind.CMS, fresh = true).movies
  return when {
    movies.isEmpty() -> "empty"
    // of the BILI sites, only the one keyed biliKey is probed for playback
    site.kind == SiteKind.BILI && site.key != biliKey -> ""
    else -> playable(site, movies)
  }
}
