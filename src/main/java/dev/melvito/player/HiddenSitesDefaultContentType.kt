/*
 * Content-type function that returns null for every site it is given.
 */
package dev.melvito.player

import dev.melvito.vod.Site

private object HiddenSitesDefaultContentType : (Site) -> Any? {
    override fun invoke(site: Site): Any? = null
}
