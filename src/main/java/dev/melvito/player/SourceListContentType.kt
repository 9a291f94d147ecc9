package dev.melvito.player

/** Alternative content type for recycling; always null. */
internal class SourceListContentType(
    private val items: List<Alternative>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // This read only bounds-checks i; with null returned, every row shares one content type.
        items[i]
        return null
    }
}
