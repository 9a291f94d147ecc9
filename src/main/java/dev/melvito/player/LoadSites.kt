package dev.melvito.player

import dev.melvito.vod.Site
import dev.melvito.vod.usesRuleFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Starts one load per site in the caller's scope, so all sites load concurrently.
 */
internal suspend fun CoroutineScope.loadSites(
    sites: List<Site>,
    reads: Semaphore,
    io: CatalogIO,
): List<Site> {
    val jobs =
        sites.map { site ->
            // Only sites that use a rule file, have no issue and whose ext is not inline JSON go through the rules.
            if (!site.usesRuleFile || site.issue != null || site.ext.trimStart().startsWith("{")) {
                async { loadPlain(site) }
            } else {
                async { loadWithRules(reads, site, io) }
            }
        }
    // Results keep the order of sites; a failed load makes awaitAll throw.
    return jobs.awaitAll()
}

private fun loadPlain(site: Site): Site = site

/** The site with its rule document read from the ext address; one that cannot be read keeps the address. */
private suspend fun loadWithRules(reads: Semaphore, site: Site, io: CatalogIO): Site = reads.withPermit {
    runCatching { site.copy(ext = io.config(site.ext)) }.getOrDefault(site)
}
