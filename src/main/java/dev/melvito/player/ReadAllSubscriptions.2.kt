package dev.melvito.player

/**
 * Returns store.readAll's list unfiltered; suspends, so call from a coroutine.
 */
internal suspend fun CatalogModel.readAllSubscriptions(): List<Subscription> = store.readAll()
