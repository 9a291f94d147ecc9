/*
 * Suspending extension that returns the cache size in bytes by delegating entirely to
 * io.cacheBytes().
 */
package dev.melvito.player

suspend fun CatalogModel.cacheSizeBytes(): Long = io.cacheBytes()
