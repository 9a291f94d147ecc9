package dev.melvito.player

/** All subscriptions in the model's store. */
suspend fun CatalogModel.readAllSubscriptions(): List<Subscription> =
  store.readAll()
