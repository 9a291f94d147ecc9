package dev.melvito.player

/** Wipe the disk cache. */
internal suspend fun CatalogModel.clearCache() {
    // Suspends until io.clearCache returns, so call it from a coroutine.
    io.clearCache()
}
