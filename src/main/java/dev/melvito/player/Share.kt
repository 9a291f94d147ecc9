package dev.melvito.player

import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind

/**
 * A saved NAS share: an address plus optional credentials. [site] adapts it into the shared
 * core UI model.
 */
data class Share(
  val id: String,
  val kind: ShareKind,
  val name: String,
  val address: String,
  val user: String = "",
  val password: String = "",
) {
  /**
   * The site key is KEY_PREFIX plus id, so id "a1" gives "nas:a1".
   */
  val site: Site get() = Site(KEY_PREFIX + id, name, address, false, null, SiteKind.NAS, id)

  companion object {
    /** Key prefix for share sites. */
    const val KEY_PREFIX = "nas:"
  }
}
