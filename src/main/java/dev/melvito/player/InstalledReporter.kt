/*
 * Hands one install outcome flag to the model's installed handler.
 */
package dev.melvito.player

internal class InstalledReporter(private val model: CatalogModel, private val ok: Boolean) {

  suspend fun run() = model.installed(ok)
}
