package dev.melvito.player

import dev.melvito.vod.Site

// Default content type for an item: none.
class SheetItemsDefaultType : (Site) -> Any? {
    /**
     * Ignores the site, so every item yields the same null result.
     */
    override operator fun invoke(item: Site): Any? {
        return null
    }
}
