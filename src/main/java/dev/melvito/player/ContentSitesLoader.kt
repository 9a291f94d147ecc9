/*
 * Used by the preview on the IO dispatcher, it streams a content URI into memory and turns the
 * decoded config into sites.
 */
package dev.melvito.player

import android.app.Application
import android.net.Uri

import dev.melvito.vod.Catalog
import dev.melvito.vod.ConfigDecoder
import dev.melvito.vod.Site

import java.io.ByteArrayOutputStream
import java.io.IOException

// reads a picked content file, capped at 2 MiB, and decodes its sites
internal class ContentSitesLoader(private val file: Uri, private val model: CatalogModel) {

  suspend fun run(): List<Site> {
    // Any non-content URI fails here before the resolver is touched.
    require(file.scheme == "content")
    val stream =
      model.getApplication<Application>().contentResolver.openInputStream(file)
        ?: throw IOException()
    val bytes = ByteArrayOutputStream()
    stream.use { input ->
      val buffer = ByteArray(8192)

      while (true) {
        val read = input.read(buffer)
        if (read < 0) break

        // Checked before each write, so exactly 2,097,152 bytes pass and one more throws.
        require(bytes.size() + read <= 2 * 1024 * 1024)
        bytes.write(buffer, 0, read)
      }
    }

    val config = ConfigDecoder.decode(bytes.toByteArray())
    return Catalog.sites(config, false)
  }
}
