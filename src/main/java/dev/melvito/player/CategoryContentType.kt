package dev.melvito.player

import dev.melvito.vod.Category

/** Maps a list index to the content type of the category at that index. */
class CategoryContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is ever called.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
