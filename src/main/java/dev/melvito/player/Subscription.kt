/*
 * Bundles a named address with its list of sites and a numeric id.
 */
package dev.melvito.player

import dev.melvito.vod.Site

data class Subscription(
    val name: String,
    val address: String,
    val sites: List<Site>,
    val id: Int = 0,
)
