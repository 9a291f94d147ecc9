package dev.melvito.player

// folders sort ahead of files
internal class FoldersFirstComparator : Comparator<ShareEntry> {

  /**
   * false sorts before true, so negating folder puts folders first; equal kinds give 0
   */
  override fun compare(a: ShareEntry, b: ShareEntry): Int = (!a.folder).compareTo(!b.folder)
}
