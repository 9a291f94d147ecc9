/*
 * Exposes the model's jarRuns check as a plain Site-to-Boolean function.
 */
package dev.melvito.player

import dev.melvito.vod.Site

internal class JarRunsCheck(private val model: CatalogModel) : (Site) -> Boolean {

  override fun invoke(site: Site): Boolean = model.jarRuns(site)
}
