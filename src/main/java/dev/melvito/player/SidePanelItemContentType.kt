package dev.melvito.player

import dev.melvito.vod.Episode

/** Item content type for recycling; always null. */
internal class SidePanelItemContentType(
    private val items: List<Episode>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // This read only bounds-checks i; with null returned, every row shares one content type.
        items[i]
        return null
    }
}
