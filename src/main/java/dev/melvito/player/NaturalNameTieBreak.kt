package dev.melvito.player

// ties of the base order are broken by natural name order
internal class NaturalNameTieBreak(private val base: Comparator<ShareEntry>) :
  Comparator<ShareEntry> {

  override fun compare(a: ShareEntry, b: ShareEntry): Int {
    val first = base.compare(a, b)
    // e.g. with FoldersFirstComparator as base, two folders compare by name, folder versus file
    // never does
    return if (first != 0) first else ShareFiles.natural.compare(a.name, b.name)
  }
}
