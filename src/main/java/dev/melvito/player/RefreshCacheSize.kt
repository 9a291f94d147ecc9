/*
 * Suspending callable that just awaits the catalog's refreshCacheSize call.
 */
package dev.melvito.player

internal class RefreshCacheSize constructor(
    private val catalog: CatalogModel,
) {
    suspend operator fun invoke() {
        catalog.refreshCacheSize()
    }
}
