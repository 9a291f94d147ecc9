/*
 * Adapts a spider plugin to the Engine interface: each request becomes a named plugin call with
 * its arguments in a JSON array, and DrpyOutput parses the returned text into pages, details or
 * playback. Site.ext supplies the jar, the api and the remaining spider text, one after another
 * and split by newlines. Every call checks the allowed predicate first, so revoking consent stops
 * later requests with an error. The detail method packs each episode's line name and play id into
 * a jar:-prefixed JSON pair, which stream later unpacks for the play call.
 */
package dev.melvito.player

import dev.melvito.vod.Category
import dev.melvito.vod.Engine
import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.MediaKind
import dev.melvito.vod.MediaRules
import dev.melvito.vod.Movie
import dev.melvito.vod.MoviePage
import dev.melvito.vod.Resolved
import dev.melvito.vod.Site
import dev.melvito.vod.js.DrpyOutput
import dev.melvito.vod.js.JsPlay
import dev.melvito.vod.js.SandboxLimits

import org.json.JSONArray
import org.json.JSONObject

class JarEngine(
    private val site: Site,
    private val plugin: SpiderPlugin,
    private val fixture: Boolean,
    private val allowed: (Site) -> Boolean,
) : Engine {

    private val jar = site.ext.substringBefore('\n')
    /**
     * If ext has no newline, substringAfter returns ext whole, so api repeats the jar text.
     */
    private val api = site.ext.substringAfter('\n').substringBefore('\n')
    /**
     * Everything after the second newline, with its own newlines kept, or empty when ext has fewer
     * than two.
     */
    private val spiderExt = site.ext.substringAfter('\n').substringAfter('\n', "")
    private val limits = SandboxLimits()

    /**
     * A volatile field makes a cached value visible across threads, though two threads may both
     * fetch home before either one caches.
     */
    @Volatile private var firstClassCache: String? = null

    private fun call(method: String, vararg args: Any): String {
        // The check runs on each call, not once, so revoking consent takes effect on the next
        // request.
        if (!allowed(site)) error("jar not allowed")
        return plugin.call(jar, api, spiderExt, method, JSONArray(args.toList()))
    }

    /**
     * Finds the category for an unfiltered browse: the first class entry's type_id, else the first
     * nonblank filters key. Only a found value is cached, so a home without either is fetched
     * again on every browse.
     */
    private fun getFirstClass(): String? {
        firstClassCache?.let { return it }
        // Blank output becomes {} so parsing succeeds, but any other non-JSON text still throws.
        val home = call("home", false).ifBlank { "{}" }
        val json = JSONObject(home)

        val firstCategory = json.optJSONArray("class")
            ?.optJSONObject(0)
            ?.optString("type_id")
            ?.takeIf { it.isNotBlank() }

        val firstCategoryFilter = firstCategory ?: json.optJSONObject("filters")
            ?.keys()
            ?.asSequence()
            ?.firstOrNull { it.isNotBlank() }

        return firstCategoryFilter?.also { firstClassCache = it }
    }

    override fun browse(page: Int): MoviePage {
        // With no category found, page 1 shows the homeVod list and later pages are empty;
        // browse(2) returns an empty page without calling homeVod.
        val homeClass = getFirstClass() ?: return if (page == 1) {
            DrpyOutput.page(call("homeVod"), 1, limits)
        } else {
            MoviePage(emptyList(), hasMore = false)
        }
        return DrpyOutput.page(
            call("category", homeClass, page.toString(), false, JSONObject()),
            page,
            limits
        )
    }

    /**
     * An empty category falls back to the first-category browse above.
     */
    override fun browse(page: Int, category: String): MoviePage =
        if (category.isEmpty()) browse(page) else DrpyOutput.page(
            call("category", category, page.toString(), false, JSONObject()),
            page,
            limits
        )

    // Categories from the spider's home() class list; empty when it has none or the call fails.
    override fun categories(): List<Category> = runCatching {
        // Entries with a blank type_id are dropped, and a blank type_name falls back to the
        // type_id.
        JSONObject(call("home", false)).optJSONArray("class")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { obj ->
                    obj.optString("type_id").takeIf { it.isNotBlank() }?.let { tid ->
                        Category(
                            tid,
                            obj.optString("type_name").ifBlank { tid }
                        )
                    }
                }
            }
        }
    }.getOrNull().orEmpty()

    override fun search(word: String, page: Int): MoviePage =
        DrpyOutput.page(call("search", word, false, page.toString()), page, limits)

    /**
     * The returned id is forced to the requested one, and each episode url becomes PREFIX plus a
     * JSON pair: line "A" with play id "42" gives jar:["A","42"].
     */
    override fun detail(id: String): Movie = DrpyOutput.detail(call("detail", id), limits).let { raw ->
        raw.movie.copy(
            id = id,
            lines = raw.lines.map { line ->
                Line(line.name, line.episodes.map { ep ->
                    Episode(
                        ep.title,
                        "$PREFIX${JSONArray(listOf(line.name, ep.playId))}",
                        true
                    )
                })
            }
        )
    }

    override fun stream(url: String): Resolved? {
        if (!url.startsWith(PREFIX)) return null
        val payload = JSONArray(url.removePrefix(PREFIX))
        // getString throws if the payload has fewer than two entries.
        val (flag, id) = payload.getString(0) to payload.getString(1)
        val out = call("play", flag, id, JSONArray())

        // Output that is not JSON skips the proxy shortcut and goes straight to DrpyOutput.play.
        val json = runCatching { JSONObject(out) }.getOrNull()
        if (json != null) {
            val raw = json.optString("url")
            // A url that MediaRules.pluginProxy accepts is returned unchanged with the play
            // headers, marked HLS only when it contains do=m3u8 or .m3u8.
            if (MediaRules.pluginProxy(raw)) {
                val hdr = json.optJSONObject("header")
                val hm = hdr?.let { h ->
                    h.keys().asSequence().associateWith { h.optString(it) }
                } ?: emptyMap()
                val kind = if (raw.contains("do=m3u8") || raw.contains(".m3u8")) MediaKind.HLS
                           else null
                return Resolved(url = raw, kind = kind, headers = hm)
            }
        }
        // Any other play result gives null.
        return when (val play = DrpyOutput.play(out, limits, fixture)) {
            is JsPlay.Direct -> Resolved(play.url, play.kind, play.headers)
            is JsPlay.Page -> Resolved(play.url, null, play.headers, true)
            else -> null
        }
    }

    /**
     * Yields a url only when stream found one with no sniff flag set, so foreign urls and sniff
     * results give null.
     */
    override fun resolve(url: String): String? =
        stream(url)?.takeIf { !it.sniff }?.url

    companion object {
        const val PREFIX = "jar:"
    }
}
