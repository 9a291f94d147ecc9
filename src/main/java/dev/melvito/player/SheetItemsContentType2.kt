package dev.melvito.player

import dev.melvito.vod.Site

class SheetItemsContentType2(val contentType: (Site) -> Any?, val items: List<Site>) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup; a null result is allowed here.
     */
    override operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
