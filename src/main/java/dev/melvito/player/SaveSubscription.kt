/*
 * Saves a subscription through the model's store and returns the store's integer result.
 */
package dev.melvito.player

internal suspend fun CatalogModel.saveSubscription(sub: Subscription): Int = store.save(sub)
