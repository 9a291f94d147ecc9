package dev.melvito.player

// Runs in a coroutine launched from the blocked-plugin screen.
internal suspend fun retryPlugin(catalog: CatalogModel) = catalog.plugin.retry()
