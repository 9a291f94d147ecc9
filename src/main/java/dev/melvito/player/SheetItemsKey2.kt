package dev.melvito.player

import dev.melvito.vod.Site

class SheetItemsKey2(val key: (Site) -> Any, val items: List<Site>) : (Int) -> Any {
    /**
     * Index must be within items; key is looked up per call, not cached.
     */
    override operator fun invoke(i: Int): Any {
        return key(items[i])
    }
}
