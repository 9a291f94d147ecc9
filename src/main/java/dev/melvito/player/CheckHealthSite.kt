package dev.melvito.player

import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CatalogModel.checkHealthSite(
  pool: Semaphore, done: Ref.IntRef, sites: List<Site>, site: Site, biliKey: String,
) {
  pool.withPermit {
    val started = System.currentTimeMillis()
    // time limit for one probe, by site kind
    val timeout = when (site.kind) {
      SiteKind.JAR -> 200_000L
      SiteKind.JS -> 90_000L
      else -> 40_000L
    }
    // Set only when the probe throws, and then stored in place of the reason.
    var detail: String? = null
    val reason = try {
      withTimeout(timeout) { checkHealthWhy(site, biliKey) }
    } catch (error: Exception) {
      // a timeout counts as a failure; any other cancellation goes on up
      if (error is CancellationException && error !is TimeoutCancellationException) throw error
      detail = error.message ?: error::class.java.simpleName
      CatalogModel.failure(error)
    }
    // The time starts once the permit is held, so it excludes any wait for the pool.
    health.record(site, reason.isEmpty(), System.currentTimeMillis() - started, reason)
    health.setDetail(site, if (reason.isNotEmpty()) detail ?: reason else null)
  }
  // Runs after the permit is released, so progress counts every finished site, failed ones
  // included.
  done.element++
  healthProgress = done.element to sites.size
  // a usable site counts as working; an unusable one counts as checked unless it has an issue
  val(working, checked) = healthTally ?: return
  // When no tally is set, only progress updates.
  healthTally = if (usable(site)) (working + 1) to checked
  else working to (checked + if (site.issue == null) 1 else 0)
}
