package dev.melvito.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.util.concurrent.Executors

/**
 * Prefetches the opening of the next episode into the cache on a background thread.
 */
class NextEpisode(private val context: Context) {

    data class Prepared(
        val key: String,
        val url: String,
        val type: InputKind,
        val headers: Map<String, String>,
        val at: Long = SystemClock.elapsedRealtime(),
    )

    /**
     * A single thread runs prefetches one at a time, in order. It is a daemon thread, so it never
     * keeps the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "melvito-next-episode").apply { isDaemon = true } }
    @Volatile private var cancelled = false

    @Volatile private var writer: CacheWriter? = null
    @Volatile private var prepared: Prepared? = null
    @Volatile var attempted: String? = null
        private set

    /** Prefetching is only allowed on an unmetered network; any failure counts as not allowed. */
    fun allowed(): Boolean = runCatching {
        // A missing ConnectivityManager counts as metered.
        !(context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: true)
    }.getOrDefault(false)

    /** Records the key being attempted and clears any earlier cancellation. */
    fun begin(key: String) {
        attempted = key
        // Clearing the flag means a new prefetch is not stopped by an earlier cancel().
        cancelled = false
    }

    /** Returns the prepared entry if it was made for [key] and has not aged out. */
    fun take(key: String): Prepared? =
        prepared?.takeIf { it.key == key && SystemClock.elapsedRealtime() - it.at < VALID_MS }

    /**
     * @param introMs opening length in source time; the segments covering it plus [OPENING_MS] are fetched.
     * @param cap upper limit for a variant's shorter side; zero or less means no limit.
     */
    fun prefetch(p: Prepared, factory: CacheDataSource.Factory, introMs: Long, cap: Int) {
        // Set before the fetch runs, so take() can return the entry while the fetch is still
        // running or after it failed.
        prepared = p
        // Negative intro lengths count as zero. For example, introMs 90_000 gives (90_000 +
        // 180_000) * 1000 = 270_000_000 µs of segment start times.
        val firstUs = (introMs.coerceAtLeast(0L) + OPENING_MS) * 1000L
        io.execute {
            // Best-effort: failures are ignored.
            runCatching {
                when (p.type) {
                    InputKind.VOD_HLS -> hls(Uri.parse(p.url), factory, firstUs, cap)
                    else -> write(factory, DataSpec.Builder()
                        .setUri(p.url)
                        .setPosition(0)
                        .setLength(PROGRESSIVE_BYTES + introMs.coerceAtLeast(0L) * BYTES_PER_MS)
                        .build())
                }
            }
        }
    }

    private fun hls(uri: Uri, factory: CacheDataSource.Factory, untilUs: Long, height: Int) {
        val playlist = parse(factory, uri)
        val media = if (playlist is HlsMultivariantPlaylist) {
            val variant = pick(playlist, height) ?: return
            parse(factory, variant) as? HlsMediaPlaylist ?: return
        } else {
            playlist as? HlsMediaPlaylist ?: return
        }
        // Any segment that starts before the limit is kept whole, so the fetched span can run a
        // little past untilUs.
        val segments = media.segments.filter { it.relativeStartTimeUs < untilUs }
        // Only the first segment's initialization segment is written, and it is written before any
        // media segment.
        segments.firstOrNull()?.initializationSegment?.let { write(factory, spec(media.baseUri, it)) }
        for (segment in segments) {
            if (cancelled) return
            write(factory, spec(media.baseUri, segment))
        }
    }

    /** Highest variant inside the height limit and within 70 % of measured throughput; otherwise
     *  the lowest one inside the limit. */
    private fun pick(master: HlsMultivariantPlaylist, height: Int): Uri? {
        // Budget is 70 % of the current estimate. For example, 5_000_000 bit/s gives 3_500_000.
        val budget = DefaultBandwidthMeter.getSingletonInstance(context).bitrateEstimate * 7 / 10
        val inside = master.variants.filter {
            val h = minOf(it.format.width, it.format.height)
            height <= 0 || h <= 0 || h <= height
        }.ifEmpty { master.variants }
        // Bitrates of zero or below never count as within budget. In the fallback they sort as
        // Int.MAX_VALUE, so they are picked only when nothing else has a bitrate.
        return (inside.filter { it.format.bitrate.toLong() in 1..budget }.maxByOrNull { it.format.bitrate }
            ?: inside.minByOrNull { it.format.bitrate.takeIf { b -> b > 0 } ?: Int.MAX_VALUE })?.url
    }

    private fun parse(factory: CacheDataSource.Factory, uri: Uri): HlsPlaylist =
        DataSourceInputStream(factory.createDataSource(), DataSpec(uri)).use { HlsPlaylistParser().parse(uri, it) }

    private fun spec(base: String, s: HlsMediaPlaylist.SegmentBase) = DataSpec.Builder()
        .setUri(UriUtil.resolveToUri(base, s.url))
        .setPosition(s.byteRangeOffset)
        .setLength(s.byteRangeLength)
        .build()

    private fun write(factory: CacheDataSource.Factory, spec: DataSpec) {
        // The writer is kept in a field so cancel() on another thread can interrupt a running
        // cache().
        if (cancelled) return
        val w = CacheWriter(factory.createDataSourceForDownloading(), spec, null, null)
        writer = w
        try {
            w.cache()
        } finally {
            writer = null
        }
    }

    /** Cancels any in-flight fetch and forgets the prepared entry and the attempted key. */
    fun cancel() {
        // The flag is set first, so the segment loop stops even when no writer is active between
        // two segments.
        cancelled = true
        writer?.cancel()
        prepared = null
        attempted = null
    }

    companion object {
        /**
         * The NUL separator keeps the parts from running together, so ("ab", "c") and ("a", "bc")
         * give different keys.
         */
        fun key(site: String, movie: String, line: Int, index: Int) = "$site\u0000$movie\u0000$line\u0000$index"
        // Fetched beyond the intro.
        private const val OPENING_MS = 180_000L
        // Bytes fetched per millisecond of intro for progressive sources.
        private const val BYTES_PER_MS = 750L
        private const val PROGRESSIVE_BYTES = 64L * 1024 * 1024
        // How long a prepared entry stays usable.
        private const val VALID_MS = 10 * 60 * 1000L
    }
}
