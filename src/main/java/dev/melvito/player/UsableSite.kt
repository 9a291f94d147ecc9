/*
 * Wraps the model's usable check as a (Site) -> Boolean function value.
 */
package dev.melvito.player

import dev.melvito.vod.Site

/** Function form of [CatalogModel.usable]. */
class UsableSite(private val model: CatalogModel) : (Site) -> Boolean {
  /**
   * Each call asks the model afresh; nothing is cached here.
   */
  override fun invoke(site: Site): Boolean = model.usable(site)
}
