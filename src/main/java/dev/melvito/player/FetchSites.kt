/*
 * Passes all three arguments unchanged to Catalog.sites and returns its list.
 */
package dev.melvito.player

import dev.melvito.vod.Catalog
import dev.melvito.vod.Site

fun fetchSites(
    raw: String,
    fixture: Boolean,
    address: String,
): List<Site> = Catalog.sites(raw, fixture, address)
