package dev.melvito.player

import dev.melvito.vod.Category

/** Maps a list index to the key of the category at that index. */
class CategoryKey(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is ever called.
     */
    override fun invoke(i: Int) = key(items[i])
}
