/*
 * Suspending extension that reads every entry from store, then calls store.remove with each
 * entry's id, one at a time.
 */
package dev.melvito.player

suspend fun CatalogModel.removeAllSubscriptions() = store.readAll().forEach { store.remove(it.id) }
