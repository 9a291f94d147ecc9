/*
 * Builds an import preview either from a config fetched from the address or from a picked content
 * file, and writes every outcome to the shared model. A config that decodes to repositories is
 * stored as-is and ends the run. Otherwise the sites become a draft subscription, and any
 * non-cancellation failure becomes the import error.
 */
package dev.melvito.player

import android.net.Uri

import dev.melvito.vod.ConfigDecoder
import dev.melvito.vod.SiteKind

import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CatalogPreview(
  private val file: Uri?,
  private val model: CatalogModel,
  private val address: String,
) {

  suspend fun run() {
    try {
      // without a picked file the config is fetched from the address
      val config = if (file == null) model.io.config(address) else null
      // With a picked file the config is null, so this is empty and the site path runs.
      val repositories = config?.let { ConfigDecoder.repositories(it, address) } ?: emptyList()
      if (repositories.isNotEmpty()) {
        model.repositories = repositories
        model.checking = false
        return
      }

      val sites =
        if (file == null) model.io.sites(config!!, address)
        else withContext(Dispatchers.IO) { ContentSitesLoader(file, model).run() }

      // A picked file gets an empty url and host.
      val url = if (file == null) address else ""
      val host = if (file == null) URI(url).host ?: "" else ""
      model.draft = Subscription(host, url, sites)
      // preselect sites without issues whose jar, if any, is allowed
      val checkable =
        sites.filter {
          it.issue == null && (it.kind != SiteKind.JAR || model.jars.allows(it.jarAddress))
        }

      model.checked = checkable.map { it.key }.toSet()
    } catch (failed: Exception) {
      // Cancellation is rethrown so it ends the coroutine, not reported as an import error, and
      // checking stays unchanged.
      if (failed is CancellationException) throw failed

      model.importError = CatalogModel.reason(failed)
    }

    model.checking = false
  }
}
