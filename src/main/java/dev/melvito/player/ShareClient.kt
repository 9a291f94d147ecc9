package dev.melvito.player

/** File access to a Share. Calls do blocking I/O and belong off the main thread. */
interface ShareClient {
  /** Immediate children of [path]. */
  fun list(path: String): List<ShareEntry>

  /** Reads [path], bounded by [limit]. */
  fun read(path: String, limit: Long): ByteArray

  fun media(path: String, siblings: List<ShareEntry>): ShareMedia

  /**
   * Does nothing by default, so clients holding no resources need not override it.
   */
  fun close() {}
}
