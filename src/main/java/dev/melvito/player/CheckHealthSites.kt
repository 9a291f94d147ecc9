package dev.melvito.player

import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeout

/** Check each site in parallel (capped by [pool]), recording passes and fails.
 *
 *  After the first pass, any jar site reporting `silent` is re-checked: the [checkHealthWhyAny] string is empty when the site works, otherwise it
 *  becomes the row's detail. */
private suspend fun CatalogModel.checkHealthSites(
    scope: CoroutineScope, sites: List<Site>, pool: Semaphore, done: Ref.IntRef, biliKey: String,
) {
    // Every first-pass check must finish before the silent filter below reads health.
    sites.map { site ->
        scope.launch { checkHealthSite(pool, done, sites, site, biliKey) }
    }.joinAll()
    // explain the silent sites, one at a time
    val silent = sites.filter { it.kind == SiteKind.JAR && health.get(it)?.reason == "silent" }
    // Silent sites run one after another, each capped at 120 s, so three can take up to six
    // minutes.
    silent.forEach { site ->
        val t0 = System.currentTimeMillis()
        val (why, message) = try {
            withTimeout(120_000) { checkHealthWhyAny(site) } to null
        } catch (e: Exception) {
            // a timeout counts as a failure; any other cancellation propagates
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            CatalogModel.failure(e) to e.message
        }
        if (why.isEmpty()) {
            // the site works: record the pass and clear its detail
            health.record(site, true, System.currentTimeMillis() - t0, "")
            health.setDetail(site, null)
            // Moves one count from bad to ok, e.g. (5, 2) becomes (6, 1); bad never drops below
            // zero.
            healthTally?.let { (ok, bad) -> healthTally = ok + 1 to (bad - 1).coerceAtLeast(0) }
        } else {
            health.setDetail(site, message ?: why)
        }
    }
    healthProgress = null
    healthTally = null
    if (queuedChecks.isNotEmpty()) {
        // Queued requests start only after this pass ends; the queue is copied and cleared before
        // checkHealth runs.
        val next = queuedChecks.toList(); queuedChecks.clear(); healthJob = null; checkHealth(next)
    }
    // If the site in view is not usable and has nothing cached, go back to browsing.
    library?.takeIf { !usable(it.site) && it.movies.isEmpty() }?.let { browse("") }
}
