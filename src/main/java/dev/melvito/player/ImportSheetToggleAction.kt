/*
 * A no-argument action that toggles the stored site's key in the model.
 */
package dev.melvito.player

import dev.melvito.vod.Site

private class ImportSheetToggleAction(
    private val model: CatalogModel,
    private val site: Site,
) : () -> Unit {
    override fun invoke() = model.toggle(site.key)
}
