package dev.melvito.player

import android.content.Context
import androidx.media3.common.util.UriUtil
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Дисковый кеш HLS-сегментов и фоновая подкачка сегментов вперёд.
 * [wrap] вернёт null, если кеш не открылся, — тогда плеер играет мимо кеша.
 */
object PlaybackCache {
    private const val DIR = "playback"
    private const val MIN_BYTES = 256L shl 20
    private const val MAX_BYTES = 2L shl 30

    @Volatile private var cache: SimpleCache? = null

    // Текущая фоновая подкачка; одновременно идёт не больше одной.
    @Volatile private var prefetcher: Prefetch? = null

    private fun get(context: Context): SimpleCache {
        // Fast path without the lock. The volatile field and the second check under synchronized
        // open the cache at most once.
        cache?.let { return it }
        return synchronized(this) {
            cache ?: run {
                val app = context.applicationContext
                val dir = File(app.cacheDir, DIR)
                val db = StandaloneDatabaseProvider(app)
                // Содержимое прошлого запуска не переиспользуем — каталог сносится при открытии.
                try { SimpleCache.delete(dir, db) } catch (_: Throwable) {}
                // The limit is a fifth of the free cache-dir space, clamped to 256 MiB..2 GiB. For
                // example, 5 GiB free gives 1 GiB, and 500 MiB free gives 256 MiB.
                val max = (app.cacheDir.usableSpace / 5).coerceIn(MIN_BYTES, MAX_BYTES)
                val c = SimpleCache(dir, LeastRecentlyUsedCacheEvictor(max), db)
                cache = c
                c
            }
        }
    }

    /** Открывает кеш заранее в фоне, а не на первом воспроизведении. */
    fun warmUp(context: Context) {
        val app = context.applicationContext
        io.execute { runCatching { get(app) } }
    }

    /** Ключ кеша — SHA-256 от ключа спеки или, если его нет, от её URL. */
    private val keys = CacheKeyFactory { s ->
        (s.key ?: s.uri.toString()).hash()
    }

    /**
     * Lowercase hex of the digest, always 64 characters.
     */
    private fun String.hash(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Returns null if opening the cache throws.
     */
    fun wrap(context: Context, upstream: DataSource.Factory): CacheDataSource.Factory? = try {
        CacheDataSource.Factory()
            .setCache(get(context))
            .setUpstreamDataSourceFactory(upstream)
            .setCacheKeyFactory(keys)
            // При ошибке чтения из кеша идём мимо него.
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    } catch (_: Throwable) { null }

    /**
     * 0 when the cache isn't open or reading its size fails.
     */
    fun bytes(): Long = runCatching { cache?.cacheSpace ?: 0 }.getOrDefault(0)

    /** Сносит весь кеш. Закачку на отдельном потоке гасим, не ждём. */
    fun clear() {
        stopPrefetch()
        io.execute {
            val c = cache ?: return@execute
            // A failure on any key stops removal of the remaining ones.
            runCatching { c.keys.toList().forEach { c.removeResource(it) } }
        }
    }

    /**
     * Фоном подкачивает в кеш сегменты завершённого HLS-плейлиста впереди текущей позиции —
     * до ~10 минут вперёд, но не дальше [endMs].
     */
    fun prefetch(engine: ExoPlayer, factory: CacheDataSource.Factory, endMs: Long) {
        val hls = engine.currentManifest as? HlsManifest ?: return
        val playlist = hls.mediaPlaylist
        if (!playlist.hasEndTag || playlist.segments.isEmpty()) return
        // Player positions are in ms; segment times are in µs.
        val posUs = engine.currentPosition * 1000
        if (engine.bufferedPosition - engine.currentPosition < 30_000L) return // буфер ещё мал
        // For example, position 60 s and endMs 300 s give a cap of min(660 s, 300 s) = 300 s.
        val capUs = minOf(posUs + AHEAD_MS * 1000, endMs * 1000)
        // Keeps segments overlapping [position, cap), including the one playing now.
        val specs = playlist.segments
            .filter { it.relativeStartTimeUs + it.durationUs > posUs && it.relativeStartTimeUs < capUs }
            .map { seg ->
                DataSpec.Builder()
                    .setUri(UriUtil.resolveToUri(playlist.baseUri, seg.url))
                    .setPosition(seg.byteRangeOffset)
                    .setLength(seg.byteRangeLength)
                    .build()
            }
        if (specs.isEmpty()) return
        // Та же зона уже качается — не рестартим.
        if (prefetcher?.run { running && covers(specs) } == true) return
        // The old job must be stopped first, because the single io thread starts the new one only
        // after the old run exits.
        prefetcher?.stop()
        val p = Prefetch(factory, specs)
        io.execute(p::run)
        prefetcher = p
    }

    /** Гасит текущую подкачку. */
    fun stopPrefetch() { prefetcher?.stop(); prefetcher = null }

    private const val AHEAD_MS = 10 * 60 * 1000L

    private class Prefetch(
        private val factory: CacheDataSource.Factory,
        private val specs: List<DataSpec>,
    ) {
        @Volatile private var writer: CacheWriter? = null
        @Volatile var running = true

        /** Начало [other] уже есть среди качаемых сегментов. */
        fun covers(other: List<DataSpec>) =
            other.isEmpty() || specs.any { it.uri == other[0].uri && it.position == other[0].position }

        /**
         * Cancelling the writer aborts the segment in flight; the flag stops the loop.
         */
        fun stop() { running = false; writer?.cancel() }

        fun run() {
            try {
                for (spec in specs) {
                    if (!running) return
                    val w = CacheWriter(factory.createDataSourceForDownloading(), spec, null, null)
                    writer = w
                    try { w.cache() } catch (_: Exception) {
                        if (!running) return // остановили — выходим, иначе к следующему сегменту
                    }
                }
            } finally { running = false; writer = null }
        }
    }

    /**
     * One daemon thread, so warm-up, clearing and prefetch run strictly in order and don't keep
     * the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "melvito-playback-cache").apply { isDaemon = true }
    }
}
