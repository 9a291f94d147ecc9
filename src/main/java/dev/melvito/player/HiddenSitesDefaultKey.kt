package dev.melvito.player

import dev.melvito.vod.Site

/**
 * Gives null for every site, whatever the site holds.
 */
private object HiddenSitesDefaultKey : (Site) -> Any? {
    override fun invoke(p1: Site): Any? = null
}
