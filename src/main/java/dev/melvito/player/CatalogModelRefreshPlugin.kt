/*
 * Suspending extension that forwards installer.updateAvailable() and returns its result unchanged.
 */
package dev.melvito.player

suspend fun CatalogModel.pluginUpdateAvailable() = installer.updateAvailable()
