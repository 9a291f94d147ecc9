/*
 * Runs one site's drpy rule script in a JS sandbox and turns its JSON output into VOD pages,
 * movies and playable streams. Each public method goes through call, which builds a fresh host for
 * that sandbox call. The host serves the script's HTTP requests through a RequestBroker, hands out
 * module source in slices from a process-wide time-limited cache, and reads and writes a
 * process-wide RuleStore keyed by the site. Detail rewrites each episode's play id into a
 * "drpy:"-prefixed JSON pair, which stream later decodes and passes back to the script's play
 * method.
 */
package dev.melvito.player

import dev.melvito.vod.Engine
import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Movie
import dev.melvito.vod.MoviePage
import dev.melvito.vod.Resolved
import dev.melvito.vod.Site
import dev.melvito.vod.js.DrpyOutput
import dev.melvito.vod.js.HostRequest
import dev.melvito.vod.js.HostResponse
import dev.melvito.vod.js.JsPlay
import dev.melvito.vod.js.RequestBroker
import dev.melvito.vod.js.RuleStore
import dev.melvito.vod.js.SandboxLimits
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Drives one drpy site through the JS sandbox, translating its output into VOD pages,
 *  movies and streams. */
class DrpyEngine(
    private val site: Site,
    private val sandbox: JsSandbox,
    private val transport: (HostRequest, Long) -> HostResponse,
    private val fixture: Boolean,
    private val text: (String) -> String,
) : Engine {
    /** The source's first class id, used as the category when browsing. Computed once. */
    @Volatile
    private var firstClassCache: String? = null

    /**
     * One set of limits is shared by the request broker and by every DrpyOutput parse in this
     * engine.
     */
    private val limits =
        SandboxLimits(
            responseBytes = 25_000,
            jsonDepth = 16,
        )

    /**
     * The used set collects each module URL the script asks for during one call, so call can evict
     * them if the call fails.
     */
    private fun host(used: MutableSet<String>): IJsHost =
        object : IJsHost.Stub() {
            private val broker = RequestBroker(limits, transport, fixture)

            override fun request(
                url: String,
                options: String,
            ): String =
                try {
                    broker.req(url, options)
                } catch (t: Throwable) {
                    // Failures come back as ERR-prefixed strings rather than exceptions, so the
                    // script receives the error as a value.
                    JsSandboxService.ERR + (t.message ?: "request")
                }

            override fun module(
                url: String,
                offset: Int,
            ): String =
                try {
                    // A URL of 2048 characters or more, or a negative offset, fails here and
                    // yields the ERR module reply.
                    require(url.length < 2048 && offset >= 0)
                    used.add(url)
                    val raw = moduleText(url)
                    // The script reads a module in pieces of at most SLICE characters by raising
                    // the offset; once the offset reaches raw.length, "" marks the end.
                    if (offset >= raw.length) "" else raw.substring(offset, minOf(raw.length, offset + JsSandboxService.SLICE))
                } catch (t: Throwable) {
                    JsSandboxService.ERR + "module"
                }

            override fun store(
                op: String,
                rkey: String,
                key: String,
                value: String,
            ): String =
                try {
                    // All engines share one store object, so get, set and delete are serialized on
                    // it.
                    synchronized(DrpyEngine.store) {
                        when (op) {
                            "get" -> DrpyEngine.store.get(site.key, rkey, key)
                            "set" -> {
                                DrpyEngine.store.set(site.key, rkey, key, value)
                                ""
                            }
                            "delete" -> {
                                DrpyEngine.store.delete(site.key, rkey, key)
                                ""
                            }
                            else -> error("op")
                        }
                    }
                } catch (t: Throwable) {
                    JsSandboxService.ERR + "store"
                }
        }

    /** Module source per URL, cached for [MODULE_TTL]. Web pages and oversized texts are rejected. */
    private fun moduleText(url: String): String {
        val now = System.currentTimeMillis()
        // Cached text is reused only while it is younger than MODULE_TTL: text fetched 10 minutes
        // ago is returned, while text fetched 31 minutes ago is fetched again.
        modules[url]?.takeIf { now - it.first < MODULE_TTL }?.let { return it.second }
        val raw = text(url)
        // Texts over 2,000,000 characters and texts starting with "<" after leading whitespace
        // throw, and the host turns that into an ERR reply.
        require(raw.length <= 2_000_000)
        require(!raw.trimStart().startsWith("<")) { "module is a web page" }
        // Text is cached only after both checks pass.
        modules[url] = now to raw
        return raw
    }

    /**
     * Calls a drpy method in the sandbox. If the call fails, the modules fetched during it
     * are dropped from the cache.
     */
    private fun call(
        method: String,
        vararg args: Any?,
    ): String {
        val mine = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        return runCatching {
            sandbox.call(site, method, JSONArray(args.toList()), host(mine))
        }.onFailure { mine.forEach(modules::remove) }.getOrThrow()
    }

    private val firstClass: String?
        get() {
            // Only a found id is cached, so when none is found, home is queried again on each
            // access.
            firstClassCache?.let { return it }
            val home = JSONObject(call("home", false))
            val fromClass =
                home.optJSONArray("class")?.optJSONObject(0)?.optString("type_id")?.takeIf {
                    it.isNotBlank()
                }
            val found =
                fromClass ?: home
                    .optJSONObject("filters")
                    ?.keys()
                    ?.asSequence()
                    ?.firstOrNull { it.isNotBlank() }
            return found?.also { firstClassCache = it }
        }

    override fun browse(page: Int): MoviePage {
        val cls = firstClass
        return if (cls == null) {
            // With no category, only page 1 has content, taken from homeVod; later pages are empty
            // and report no more.
            if (page == 1) {
                DrpyOutput.page(
                    call("homeVod"),
                    1,
                    limits,
                )
            } else {
                MoviePage(emptyList(), hasMore = false)
            }
        } else {
            DrpyOutput.page(
                call("category", cls, page.toString(), false, JSONObject()),
                page,
                limits,
            )
        }
    }

    override fun search(
        word: String,
        page: Int,
    ): MoviePage = DrpyOutput.page(call("search", word, false, page.toString()), page, limits)

    override fun detail(id: String): Movie {
        val d = DrpyOutput.detail(call("detail", id), limits)
        return d.movie.copy(
            id = id,
            lines =
                d.lines.map { line ->
                    Line(
                        line.name,
                        line.episodes.map {
                            Episode(
                                it.title,
                                PREFIX + JSONArray(listOf(line.name, it.playId)),
                                resolve = true,
                            )
                        },
                    )
                },
        )
    }

    /**
     * Only direct streams give a URL; a page that needs sniffing gives null.
     */
    override fun resolve(url: String): String? = stream(url)?.takeIf { !it.sniff }?.url

    override fun stream(url: String): Resolved? {
        if (!url.startsWith(PREFIX)) return null
        // Index 0 holds the line name and index 1 holds the play id, as written by detail.
        val a = JSONArray(url.removePrefix(PREFIX))
        val play = DrpyOutput.play(call("play", a.getString(0), a.getString(1), JSONArray()), limits, fixture)
        return when (play) {
            is JsPlay.Direct -> Resolved(play.url, play.kind, play.headers)
            is JsPlay.Page -> Resolved(play.url, null, play.headers, true)
            else -> null
        }
    }

    companion object {
        const val PREFIX = "drpy:"

        /** How long fetched module text is reused: 30 minutes. */
        private const val MODULE_TTL = 30L * 60_000L

        /** Fetched module text per URL, with the time it was fetched. */
        private val modules =
            java.util.concurrent.ConcurrentHashMap<String, Pair<Long, String>>()

        /**
         * Drops the cached module text for every engine in the process.
         */
        fun clearModules() = modules.clear()

        /** One rule store for the process, shared by all engines. */
        private val store = RuleStore()
    }
}
