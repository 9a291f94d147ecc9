/*
 * Key function that returns null for every site it is given.
 */
package dev.melvito.player

import dev.melvito.vod.Site

private object HiddenSitesDefaultKey : (Site) -> Any? {
    override fun invoke(site: Site): Any? = null
}
