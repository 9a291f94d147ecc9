package dev.melvito.player

import dev.melvito.vod.Movie

// entries under "i/" open their own path, anything else opens the current folder
internal class FolderMovieLoader(
  private val file: ShareEntry,
  private val model: CatalogModel,
  private val share: Share,
  private val folder: String,
) {

  /**
   * the prefix match is case-sensitive: "i/a" opens its own path, "I/a" opens folder
   */
  suspend fun run(): Movie =
    if (file.path.startsWith("i/")) model.shares.folder(share, file.path)
    else model.shares.folder(share, folder)
}
