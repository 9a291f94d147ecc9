package dev.melvito.player

// Maps a list index to the content type of the item at that index.
private class SheetPairContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; null results pass through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
