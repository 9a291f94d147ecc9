/*
 * Builds one OkHttp client that checks DNS results, sockets and each redirect hop against
 * MediaRules, failing with PolicyDenied, and exposes it as a Media3 data source factory; close
 * cancels calls and evicts connections on a shared daemon thread.
 */
package dev.melvito.player

import androidx.media3.datasource.okhttp.OkHttpDataSource
import dev.melvito.vod.MediaRules
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol

/** Remote media transport. Redirects are followed by hand so every hop passes the media policy. */
class RemoteMedia(
  private val fixture: Boolean,
  recoverConnection: Boolean = false,
  // Also lets through plugin proxy URLs that MediaRules accepts.
  private val pluginProxy: Boolean = false,
) {
  internal val client: OkHttpClient = OkHttpClient.Builder()
    .proxy(Proxy.NO_PROXY)
    .protocols(listOf(Protocol.HTTP_1_1))
    .socketFactory(CheckedSockets(fixture, pluginProxy))
    .dns(object : Dns {
      override fun lookup(hostname: String): List<InetAddress> {
        val local = fixture && hostname == MediaRules.FIXTURE_HOST
        // Only the fixture host, with fixture on, is checked as local on the fixture port; others
        // use 443.
        val allowed = Dns.SYSTEM.lookup(hostname).filter { MediaRules.addressAllowed(it, if (local) MediaRules.FIXTURE_PORT else 443, local) }
        // Failing every address denies the lookup instead of returning an empty list.
        if (allowed.isEmpty()) throw PolicyDenied()
        return allowed
      }
    })
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(recoverConnection)
    .addInterceptor { chain ->
      var request = chain.request()
      // Original request plus at most five redirects; a sixth redirect response ends in
      // PolicyDenied.
      repeat(6) {
        // Each hop is checked before it is sent.
        val url = request.url.toString()
        check(
          MediaRules.resourceAllowed(url, fixture) ||
            (pluginProxy && MediaRules.pluginProxy(url)),
        ) { throw PolicyDenied() }
        val response = chain.proceed(request)
        if (response.code !in setOf(300, 301, 302, 303, 307, 308)) return@addInterceptor response
        // Missing Location is a denial; the redirect response is closed first.
        val location = response.use { it.header("Location") } ?: throw PolicyDenied()
        val next = request.url.resolve(location)?.toString() ?: throw PolicyDenied()
        request = request.newBuilder().url(next).build()
      }
      throw PolicyDenied()
    }
    .build()

  val factory: OkHttpDataSource.Factory =
    OkHttpDataSource.Factory(client)
      .setUserAgent("Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")

  fun close() {
    // Cancel in-flight calls, then evict pooled connections off the caller's thread.
    client.dispatcher.cancelAll()
    // Eviction runs on the closer thread, so close does not wait for it.
    closer.execute { client.connectionPool.evictAll() }
  }

  companion object {
    val closer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "melvito-net-close").apply { isDaemon = true }
    }
  }
}
