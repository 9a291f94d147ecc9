/*
 * Suspending extension that removes one subscription by passing its id straight to store.remove.
 */
package dev.melvito.player

suspend fun CatalogModel.removeSubscription(id: Int) {
    store.remove(id)
}
