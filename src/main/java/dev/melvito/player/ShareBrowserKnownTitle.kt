/*
 * Builds a produceState producer that sets its value to the catalog's folder info for one share
 * entry.
 */
package dev.melvito.player

import androidx.compose.runtime.ProduceStateScope

internal fun ShareBrowserKnownTitle(
    catalog: CatalogModel,
    share: Share,
    entry: ShareEntry,
): suspend ProduceStateScope<TitleInfo?>.() -> Unit = {
    value = catalog.folderInfo(share, entry)
}
