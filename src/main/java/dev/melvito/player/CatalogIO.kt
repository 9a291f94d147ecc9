/*
 * Runs the catalog's network and caching work: it downloads configuration documents and site
 * lists, answers listing, search, detail and category requests, turns episodes into playable
 * streams and loads artwork. Catalog requests go one of three ways. NAS sites read folders through
 * shares, non-CMS sites go to a per-site Engine built once and reused, and CMS sites call their
 * HTTP API and parse the reply with Catalog. Collaborators such as plugin, sandbox, sniffer,
 * shares, info and cacheDir are assigned from outside, and calls that need one that is still null
 * fail or return null. Pages, categories, engines, bitmaps, disk artwork and accent colors are
 * cached separately, and clearCache empties them together.
 */
package dev.melvito.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.palette.graphics.Palette
import dev.melvito.vod.BiliDash
import dev.melvito.vod.Catalog
import dev.melvito.vod.Category
import dev.melvito.vod.Engine
import dev.melvito.vod.Engines
import dev.melvito.vod.Episode
import dev.melvito.vod.Fetcher
import dev.melvito.vod.MediaKind
import dev.melvito.vod.MediaRules
import dev.melvito.vod.MoviePage
import dev.melvito.vod.Resolved
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind
import dev.melvito.vod.js.HostRequest
import dev.melvito.vod.js.HostResponse
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Holds three HTTP clients and several caches. close releases the clients and evicts the bitmaps.
 */
internal class CatalogIO {
    /** Client for ordinary remote requests. */
    private val internet = RemoteMedia(false, true)

    /** Client for fixture URLs, built on first use. */
    private val local by lazy { RemoteMedia(true, true) }

    /** Client for the plugin's local proxy, built on first use. */
    private val pluginNet = lazy { RemoteMedia(false, pluginProxy = true) }

    /** Decoded artwork kept in memory, sized by bitmap bytes. */
    val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        // The cache is measured in bytes, so its budget is an eighth of the maximum heap; a 256
        // MiB heap gives 32 MiB of bitmaps.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Engines are keyed by site key and ext joined with a NUL character. An engine is built on
     * first use and shared by later calls until clearCache.
     */
    private val engines = ConcurrentHashMap<String, Engine>()

    /** Decides whether a JAR site may use its plugin; denies by default. */
    var jarAllowed: (Site) -> Boolean = { false }

    /**
     * Holds at most 64 pages, each paired with the time it was stored in milliseconds; page()
     * checks the age when it reads an entry, not the cache.
     */
    private val pages = object : LruCache<String, Pair<Long, MoviePage>>(64) {}
    /**
     * Has no size bound; entries are timestamped and checked for age when read in categories().
     */
    private val categoryCache = ConcurrentHashMap<String, Pair<Long, List<Category>>>()

    /** Accent colors extracted in this session, keyed by artwork URL. */
    private val colors = ConcurrentHashMap<String, Int>()

    /** Accent colors persisted as "urlHash=rgb" lines. */
    private val savedColors: Map<Int, Int> by lazy {
        // A missing file or a read error gives an empty map. Lines that are not exactly "a=b", or
        // whose hash is not an integer, are skipped, and a color that is not an integer becomes 0.
        // The map is read once, so colors appended later are found only in colors.
        runCatching {
            colorFile?.readLines()?.mapNotNull { line ->
                val parts = line.split('=').takeIf { it.size == 2 } ?: return@mapNotNull null
                (parts[0].toIntOrNull() ?: return@mapNotNull null) to (parts[1].toIntOrNull() ?: 0)
            }?.toMap()
        }.getOrNull().orEmpty()
    }

    /**
     * Wraps OkHttp's asynchronous enqueue in a suspending call that resumes with the body bytes or
     * with the exception.
     */
    private suspend fun get(url: String, fixture: Boolean, limit: Long): ByteArray =
        suspendCancellableCoroutine { cont ->
            if (!MediaRules.resourceAllowed(url, fixture)) {
                cont.resumeWithException(PolicyDenied())
            } else {
                // The fixture client is used only when the caller allows fixtures and the URL is a
                // fixture.
                val call = (if (fixture && MediaRules.isFixture(url)) local else internet).client
                    .newCall(Request.Builder().url(url).build())
                // This call timeout covers the whole exchange, including reading the body.
                call.timeout().timeout(18, TimeUnit.SECONDS)
                // If the coroutine is cancelled, the HTTP call is cancelled too.
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            runCatching {
                                // A status outside 2xx fails with HttpFailure carrying the status
                                // code.
                                if (!it.isSuccessful) throw HttpFailure(it.code)
                                val source = it.body?.source() ?: throw IOException()
                                // request(limit + 1) is true only when more than limit bytes
                                // arrive, so a body of exactly limit bytes passes. With a 4 MiB
                                // limit, 4 MiB plus one byte is rejected. When it is false, the
                                // whole body is already buffered.
                                if (source.request(limit + 1)) throw IOException("size")
                                source.readByteArray()
                            }.fold({ bytes -> cont.resume(bytes) }, { e -> cont.resumeWithException(e) })
                        }
                    }
                })
            }
        }

    /** Downloads a configuration document. */
    suspend fun config(address: String): String {
        // Configuration bytes are capped at 4 MiB and decoded on the Default dispatcher.
        val bytes = get(address, fixture = false, limit = 4L * 1024 * 1024)
        return withContext(Dispatchers.Default) { String(bytes, Charsets.UTF_8) }
    }

    /**
     * Downloads the configuration and passes its text and address on to sites().
     */
    suspend fun preview(address: String): List<Site> = sites(config(address), address)

    /**
     * coroutineScope returns only after every child coroutine that loadSites starts has finished,
     * and a failure in one cancels the others.
     */
    suspend fun sites(text: String, address: String): List<Site> {
        val sites = withContext(Dispatchers.Default) { fetchSites(text, false, address) }
        // Remote ext documents are fetched at most six at a time.
        return coroutineScope { loadSites(sites, Semaphore(6), this@CatalogIO) }
    }

    /** Text fetcher for engines; only User-Agent, Referer and Cookie headers are forwarded. */
    fun fetcher(fixture: Boolean): Fetcher = Fetcher { url, headers ->
        if (!MediaRules.resourceAllowed(url, fixture)) throw PolicyDenied()
        val media = if (fixture && MediaRules.isFixture(url)) local else internet
        val builder = Request.Builder().url(url)
        // Any other header is dropped.
        headers.forEach { (key, value) ->
            if (key.equals("User-Agent", ignoreCase = true) ||
                key.equals("Referer", ignoreCase = true) ||
                key.equals("Cookie", ignoreCase = true)
            ) {
                builder.header(key, value)
            }
        }
        val call = media.client.newCall(builder.build())
        call.timeout().timeout(18, TimeUnit.SECONDS)
        call.execute().use { response ->
            if (!response.isSuccessful) throw HttpFailure(response.code)
            val body = response.body ?: throw IOException()
            val source = body.source()
            // A declared length over 2 MiB is rejected before reading. An unknown length (-1)
            // passes that test, so request() still checks the bytes that actually arrive.
            if (body.contentLength() > 2L * 1024 * 1024 || source.request(2L * 1024 * 1024 + 1)) {
                throw IOException("size")
            }
            source.readString(Charsets.UTF_8)
        }
    }

    @Suppress("ReturnCount")
    private fun engine(source: Site): Engine {
        val key = source.key + "\u0000" + source.ext
        engines[key]?.let { return it }
        val built = when (source.kind) {
            // JAR sites need plugin to be set, or this throws IllegalStateException. jarAllowed is
            // read here, so assigning a new lambda later does not change engines already built.
            SiteKind.JAR -> JarEngine(
                source,
                plugin ?: error("plugin missing"),
                fixtureFor(source),
                jarAllowed,
            )
            // JS sites need sandbox. They get transport for sandbox HTTP and a header-less fetcher
            // for loading modules.
            SiteKind.JS -> DrpyEngine(
                source,
                sandbox ?: error("no sandbox"),
                ::transport,
                fixtureFor(source),
                { uri -> fetcher(fixtureFor(source)).get(uri, emptyMap()) },
            )
            else -> Engines.create(source, fetcher(fixtureFor(source)), fixtureFor(source))
        }
        return engines.putIfAbsent(key, built) ?: built
    }

    var plugin: SpiderPlugin? = null

    var sandbox: JsSandbox? = null

    /** Performs a sandbox HTTP request, rejecting bodies larger than [allowance] bytes. */
    fun transport(r: HostRequest, allowance: Long): HostResponse {
        if (!MediaRules.resourceAllowed(r.url, fixture = false)) throw PolicyDenied()
        // The media type comes from the map entry keyed exactly "content-type"; without one the
        // body has no media type.
        val body = r.body?.toRequestBody(r.headers["content-type"]?.toMediaTypeOrNull())
        val builder = okhttp3.Request.Builder().url(r.url)
        r.headers.forEach { (k, v) -> builder.header(k, v) }
        // Any method other than POST is sent as GET, and its body is dropped.
        if (r.method == "POST") {
            builder.post(body ?: ByteArray(0).toRequestBody())
        } else {
            builder.get()
        }
        return internet.client.newCall(builder.build()).also {
            it.timeout().timeout(r.timeoutMillis, TimeUnit.MILLISECONDS)
        }.execute().use { resp ->
            val source = resp.body?.source() ?: throw IOException()
            // The status is not checked here, so error responses reach the sandbox with their
            // code; the size rule matches get().
            if (source.request(allowance + 1)) throw IOException("size")
            HostResponse(
                resp.code,
                resp.headers.toMultimap().mapValues { (_, values) -> values.joinToString("; ") },
                source.readByteArray(),
            )
        }
    }

    /** Reads the first 2 KiB of a stream to tell HLS from MP4; anything else yields null. */
    private fun probe(resolved: Resolved): Resolved? {
        val pluginProxy = MediaRules.pluginProxy(resolved.url)
        // URLs for the plugin proxy skip the resource policy and use the pluginNet client.
        if (!pluginProxy && !MediaRules.resourceAllowed(resolved.url, fixture = false)) return null
        val builder = okhttp3.Request.Builder()
            .url(resolved.url)
            .header("Range", "bytes=0-2047")
        resolved.headers.forEach { (k, v) -> builder.header(k, v) }
        val client = if (pluginProxy) pluginNet.value.client else internet.client
        val call = client.newCall(builder.build()).also {
            it.timeout().timeout(10, TimeUnit.SECONDS)
        }
        return runCatching {
            call.execute().use { response ->
                if (!response.isSuccessful) return null
                val type = response.header("Content-Type").orEmpty().lowercase(Locale.ROOT)
                val header = response.body?.source()?.let { source ->
                    source.request(2048)
                    val count = minOf(2048L, source.buffer.size)
                    source.buffer.snapshot(count.toInt()).toByteArray()
                } ?: ByteArray(0)
                // ISO-8859-1 maps each byte to one character, so string indexes equal byte
                // offsets.
                val latin1 = String(header, Charsets.ISO_8859_1)
                // HLS is checked first, by content type or a leading #EXTM3U after whitespace. MP4
                // follows, by content type or by "ftyp" found at offsets 4 to 8, where an MP4 file
                // keeps its first box type.
                when {
                    type.contains("mpegurl") || latin1.trimStart()
                        .startsWith("#EXTM3U") -> resolved.copy(kind = MediaKind.HLS)
                    type.contains("video/mp4") -> resolved.copy(kind = MediaKind.MP4)
                    latin1.indexOf("ftyp") in 4..8 -> resolved.copy(kind = MediaKind.MP4)
                    else -> null
                }
            }
        }.getOrNull()
    }

    /** Whether the episode resolves to media that can be recognized. */
    suspend fun plays(source: Site, episode: Episode): Boolean {
        // An episode that cannot be resolved counts as not playable.
        val resolved = resolve(source, episode) ?: return false
        // A BiliDash data URL counts as playable without any network probe.
        if (BiliDash.fromDataUrl(resolved.url) != null) return true
        // kind is cleared so probe always checks the stream, whatever kind the engine reported.
        return runInterruptible(Dispatchers.IO) { probe(resolved.copy(kind = null)) } != null
    }

    /** Captures media URLs from play pages. */
    var sniffer: WebSniffer? = null

    /** Turns an episode into a playable URL, asking the engine, probing or sniffing as needed. */
    suspend fun resolve(source: Site, episode: Episode): Resolved? {
        val fixture = fixtureFor(source)
        // Episodes that need no resolution are returned directly, with the kind MediaRules.entry
        // gives.
        if (!episode.resolve) return Resolved(episode.url, MediaRules.entry(episode.url, fixture))
        // CMS sites have no engine-side resolution.
        var found: Resolved? = if (source.kind == SiteKind.CMS) {
            null
        } else {
            // Engine errors, including a missing plugin or sandbox, become null. runInterruptible
            // lets cancellation interrupt the blocking engine call.
            runCatching { runInterruptible(Dispatchers.IO) { engine(source).stream(episode.url) } }.getOrNull()
        }
        // A URL that MediaRules treats as a play page is left for the sniffer.
        if (found == null && MediaRules.playPage(episode.url, fixture)) {
            found = Resolved(episode.url, sniff = true)
        }
        if (found == null) return null
        if (BiliDash.fromDataUrl(found.url) != null) return found
        if (found.sniff) {
            // With no sniffer, or no media found, the result is null. The Referer is the existing
            // referer header, matched ignoring case, or else the page URL.
            return sniffer?.sniff(found.url)?.let {
                Resolved(
                    it,
                    MediaRules.entry(it, fixture),
                    found.headers + ("Referer" to (found.headers.entries.firstOrNull { it.key.equals("referer", true) }?.value ?: found.url)),
                )
            }
        }
        // A known kind is trusted without probing; otherwise probe decides, and it returns null
        // for unrecognized media.
        if (found.kind != null) return found
        return runInterruptible(Dispatchers.IO) { probe(found) }
    }

    /**
     * While null, the disk caches for artwork and colors are off and cacheBytes returns 0.
     */
    var cacheDir: File? = null

    /**
     * Unlike the engine key, this includes api, so sites sharing a key but with different APIs are
     * cached apart.
     */
    private fun siteId(source: Site) = source.key + "\u0000" + source.api + "\u0000" + source.ext

    private val images: File? get() = cacheDir?.let { File(it, "artwork") }

    /** Loads a listing, search or detail page, cached for a few minutes. */
    suspend fun page(
        source: Site,
        word: String = "",
        page: Int = 1,
        id: String? = null,
        details: Boolean = id != null,
        category: String = "",
        fresh: Boolean = false,
        /** Whether the result takes one of the cache's entries; search pages pass false. */
        slot: Boolean = true,
    ): MoviePage {
        // Fields are joined with U+0001. A null id becomes the text "null", so a search for "abc"
        // on page 2 and a detail request never share a key.
        val key = listOf(siteId(source), word, page, id, details, category).joinToString("\u0001")
        // Detail pages live 5 minutes, and other pages 10.
        val ttl = if (id != null) 300_000L else 600_000L
        val now = System.currentTimeMillis()
        // fresh skips the cached copy but still stores the new result.
        if (!fresh) pages.get(key)?.takeIf { now - it.first < ttl }?.let { return it.second }
        return load(source, word, page, id, details, category).also {
            // Empty pages are not cached.
            if (slot && it.movies.isNotEmpty()) pages.put(key, now to it)
        }
    }

    private val colorFile: File? get() = cacheDir?.let { File(it, "artwork-colors") }

    /** Extracts and persists an accent color for the artwork at [url]. */
    fun rememberColor(url: String, bitmap: Bitmap) {
        // The first color computed for a URL is kept for the session; savedColors is not consulted
        // here.
        if (colors.containsKey(url)) return
        val palette = Palette.from(bitmap).maximumColorCount(12).generate()
        // Falls back from dark muted to muted to dark vibrant, and then to the dominant color with
        // a fixed default.
        val color = palette.darkMutedSwatch?.rgb
            ?: palette.mutedSwatch?.rgb
            ?: palette.darkVibrantSwatch?.rgb
            ?: palette.getDominantColor(0xFF20242C.toInt())
        colors[url] = color
        // Persisted by URL hash; write failures are ignored, and each new URL in a session appends
        // one line.
        runCatching { colorFile?.appendText("${url.hashCode()}=$color\n") }
    }

    /**
     * Blank URLs have no color. This session's colors are checked before persisted ones.
     */
    fun colorOf(url: String): Int? = if (url.isBlank()) null else colors[url] ?: savedColors[url.hashCode()]

    /** Total bytes of the artwork files on disk. */
    fun cacheBytes(): Long = images?.listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * savedColors was loaded lazily and is not reset here, so colors it already holds stay
     * available until a new instance is made.
     */
    fun clearCache() {
        pages.evictAll()
        categoryCache.clear()
        cache.evictAll()
        engines.clear()
        DrpyEngine.clearModules()
        plugin?.clear()
        images?.deleteRecursively()
        colorFile?.delete()
        colors.clear()
    }

    var shares: Shares? = null

    /**
     * Optional; while null, NAS titles are not enriched.
     */
    var info: MediaInfo? = null

    /** Executes [request] and returns its body, up to 4 MiB. */
    internal fun httpBytes(request: okhttp3.Request): ByteArray {
        if (!MediaRules.resourceAllowed(request.url.toString(), fixture = false)) throw PolicyDenied()
        return internet.client.newCall(request)
            .also { it.timeout().timeout(15, TimeUnit.SECONDS) }
            .execute().use { response ->
                if (!response.isSuccessful) throw HttpFailure(response.code)
                response.body?.source()?.let { source ->
                    if (source.request(4L * 1024 * 1024 + 1)) throw IOException("size")
                    source.readByteArray()
                } ?: throw IOException()
            }
    }

    /**
     * NAS sites are handled first, then every non-CMS engine, and finally the CMS HTTP API.
     */
    private suspend fun load(
        source: Site,
        query: String,
        page: Int,
        id: String?,
        details: Boolean,
        category: String,
    ): MoviePage {
        if (source.kind == SiteKind.NAS) return runInterruptible(Dispatchers.IO) {
            // An unset shares or a share that no longer exists throws IllegalStateException.
            val nas = shares ?: error("shares")
            val share = nas.bySite(source) ?: error("share removed")
            // NAS listings and searches return an empty page; only a folder id yields a movie.
            if (id == null) return@runInterruptible MoviePage(emptyList(), false)
            val movie = nas.folder(share, id)
            // SMB and WebDAV folders are enriched with looked-up title metadata.
            val meta = if (share.kind == ShareKind.SMB || share.kind == ShareKind.WEBDAV) {
                // The lookup text is the name and year joined by a space, such as "Film 2020". A
                // lookup failure leaves the movie unchanged.
                runCatching { info?.lookup("${movie.name} ${movie.year}") }.getOrNull()
            } else {
                null
            }
            val enriched = if (meta != null) {
                // A non-blank looked-up title replaces the name. The other fields keep the
                // folder's values and are filled only where blank; a blank year with a looked-up
                // "1999" becomes "1999".
                movie.copy(
                    name = meta.title.ifBlank { movie.name },
                    year = movie.year.ifBlank { meta.year },
                    poster = movie.poster.ifBlank { meta.poster },
                    description = movie.description.ifBlank { meta.overview },
                    backdrop = movie.backdrop.ifBlank { meta.backdrop },
                )
            } else {
                movie
            }
            MoviePage(listOf(enriched), false)
        }
        if (source.kind != SiteKind.CMS) return runInterruptible(Dispatchers.IO) {
            val engine: Engine = engine(source)
            when {
                // id is checked before query, and query before category. A missing detail gives an
                // empty page.
                id != null -> MoviePage(listOfNotNull(engine.detail(id)), false)
                query.isNotEmpty() -> engine.search(query, page)
                category.isNotEmpty() -> engine.browse(page, category)
                else -> engine.browse(page)
            }
        }
        // Query parameters already in api are removed first so none appears twice. An api ending
        // "?ac=list" with page 2 and query "x" becomes "?ac=detail&pg=2&wd=x".
        val url = source.api.toHttpUrl().newBuilder().apply {
            removeAllQueryParameters("ac")
            removeAllQueryParameters("pg")
            removeAllQueryParameters("wd")
            removeAllQueryParameters("ids")
            removeAllQueryParameters("t")
            addQueryParameter("ac", "detail")
            if (id != null) {
                addQueryParameter("ids", id)
            } else {
                addQueryParameter("pg", "$page")
                when {
                    query.isNotEmpty() -> addQueryParameter("wd", query)
                    // When searching, the category is ignored.
                    category.isNotEmpty() -> addQueryParameter("t", category)
                }
            }
        }.build()
        // CMS list replies are capped at 2 MiB; parsing runs on the Default dispatcher.
        val text = String(get(url.toString(), fixture = false, limit = 2L * 1024 * 1024), Charsets.UTF_8)
        return withContext(Dispatchers.Default) { Catalog.movies(text, page, false, details) }
    }

    /** Categories of a site, cached for twelve hours; empty results are not cached. */
    suspend fun categories(source: Site): List<Category> {
        val key = siteId(source)
        val now = System.currentTimeMillis()
        // Concurrent calls with a missing or expired entry each load, and the last to finish is
        // stored.
        categoryCache[key]?.takeIf { now - it.first < 43_200_000L }?.let { return it.second }
        return loadCategories(source).also {
            if (it.isNotEmpty()) categoryCache[key] = now to it
        }
    }

    private suspend fun loadCategories(source: Site): List<Category> {
        if (source.kind != SiteKind.CMS) return runInterruptible(Dispatchers.IO) { engine(source).categories() }
        val url = source.api.toHttpUrl().newBuilder().apply {
            removeAllQueryParameters("ac")
            removeAllQueryParameters("pg")
            removeAllQueryParameters("wd")
            removeAllQueryParameters("ids")
            removeAllQueryParameters("t")
            // Requests the category list with ac=list only; the reply is capped at 1 MiB.
            addQueryParameter("ac", "list")
        }.build()
        val text = String(get(url.toString(), fixture = false, limit = 1024L * 1024), Charsets.UTF_8)
        return withContext(Dispatchers.Default) { Catalog.categories(text) }
    }

    /** Loads artwork from memory, disk, a NAS share or the network, and records its accent color. */
    suspend fun picture(url: String): Bitmap? {
        // Tries memory first, then a disk copy younger than a week, then the NAS share or the
        // network.
        cache.get(url)?.let { return it }
        val bytes = run {
            withContext(Dispatchers.IO) { readArtwork(url) }?.let { return@run it }
            val fresh = if (url.startsWith("nas://")) {
                withContext(Dispatchers.IO) { shares?.read(url, 8L * 1024 * 1024) } ?: return null
            } else {
                get(url, fixture = false, limit = 4L * 1024 * 1024)
            }
            // The bytes are written to disk before decoding, and any write failure is ignored.
            withContext(Dispatchers.IO) { saveArtwork(url, fresh) }
            fresh
        }
        return withContext(Dispatchers.Default) {
            // Bytes that do not decode give null and stay out of the memory cache, but the disk
            // copy remains.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also {
                cache.put(url, it)
                rememberColor(url, it)
            }
        }
    }

    /**
     * The file name is the 40 hex digits of the URL's SHA-1, so any URL maps to a fixed-length
     * name.
     */
    private fun artworkFile(url: String): File? {
        val dir = images ?: return null
        val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray(Charsets.UTF_8))
        return File(dir, digest.joinToString("") { byte -> "%02x".format(byte) })
    }

    /** Cached artwork bytes, if present and younger than a week. */
    private fun readArtwork(url: String): ByteArray? = runCatching {
        val file: File = artworkFile(url) ?: return null
        // Files older than 604,800,000 ms are ignored but not deleted here.
        if (file.isFile && System.currentTimeMillis() - file.lastModified() < 7L * 24 * 3_600_000) {
            file.readBytes()
        } else {
            null
        }
    }.getOrNull()

    /** Writes artwork to disk; above the size limit the oldest files go until a quarter is freed. */
    private fun saveArtwork(url: String, bytes: ByteArray): Result<Unit> = runCatching {
        // With no cacheDir, nothing is written.
        val file: File = artworkFile(url) ?: return@runCatching
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        val files = file.parentFile?.listFiles() ?: emptyArray()
        // The total includes the file just written. With the 80 MiB limit, a folder at 82 MiB
        // loses its oldest files until it drops below 60 MiB.
        var total = files.sumOf { it.length() }
        if (total > ARTWORK_LIMIT) {
            for (old in files.sortedBy { it.lastModified() }) {
                total -= old.length()
                old.delete()
                if (total < ARTWORK_LIMIT * 3 / 4) break
            }
        }
    }

    fun close() {
        internet.close()
        local.close()
        // pluginNet is closed only if it was created, so close does not build it.
        if (pluginNet.isInitialized()) pluginNet.value.close()
        cache.evictAll()
    }

    /**
     * Returns false for every site.
     */
    fun fixtureFor(source: Site): Boolean = false

    private companion object {
        /**
         * The disk artwork limit is 80 MiB; trimming stops below three quarters of it.
         */
        const val ARTWORK_LIMIT = 80L * 1024 * 1024
    }
}
