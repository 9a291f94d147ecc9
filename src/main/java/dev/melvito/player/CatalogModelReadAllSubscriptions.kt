package dev.melvito.player

/**
 * Returns the store's entries as read, with no filtering here.
 */
suspend fun CatalogModel.readAllSubscriptions() = store.readAll()
