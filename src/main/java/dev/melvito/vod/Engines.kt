/*
 * Builds the blocking engine for a site by its kind and implements two of them. The CMS engine
 * rewrites query parameters on the site's api URL, fetches the text and passes it to Catalog. The
 * Bilibili engine calls fixed web API paths, adding a cookie from a rule document that is loaded
 * lazily from the site's ext, and maps the returned JSON into movies, pages and categories. Detail
 * builds episode urls carrying a bvid and a cid, and stream splits them apart again to request the
 * play data.
 */
package dev.melvito.vod

import java.time.Instant
import java.time.ZoneOffset
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/** The built-in engines: the CMS vod JSON API and Bilibili. JAR and JS sites have their own. */
object Engines {
    /**
     * Any other kind (JS, JAR, NAS) throws IllegalArgumentException; only the CMS engine gets the
     * fixture flag.
     */
    fun create(site: Site, fetcher: Fetcher, fixture: Boolean): Engine = when (site.kind) {
        SiteKind.CMS -> CmsEngine(site, fetcher, fixture)
        SiteKind.BILI -> BiliEngine(site, fetcher)
        else -> throw IllegalArgumentException("no built-in engine for ${site.kind}")
    }
}

/** A MacCMS-style site: `ac=list` for categories, `ac=detail` with pg/t/wd/ids for pages. */
private class CmsEngine(private val site: Site, private val fetcher: Fetcher, private val fixture: Boolean) : Engine {
    private fun get(vararg params: Pair<String, String>): String {
        val url = site.api.toHttpUrl().newBuilder().apply {
            // Existing values of these parameters in the configured api URL are removed first, so
            // only the values passed here are sent; other parameters in the URL stay.
            listOf("ac", "pg", "wd", "ids", "t").forEach { removeAllQueryParameters(it) }
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        return fetcher.get(url.toString(), emptyMap())
    }

    override fun browse(page: Int) = Catalog.movies(get("ac" to "detail", "pg" to "$page"), page, fixture, false)

    override fun browse(page: Int, category: String) =
        Catalog.movies(get("ac" to "detail", "pg" to "$page", "t" to category), page, fixture, false)

    override fun categories() = Catalog.categories(get("ac" to "list"))

    override fun search(word: String, page: Int) =
        Catalog.movies(get("ac" to "detail", "pg" to "$page", "wd" to word), page, fixture, false)

    /**
     * Only an exact id match is kept, so a reply listing other items yields null rather than a
     * wrong movie.
     */
    override fun detail(id: String): Movie? =
        Catalog.movies(get("ac" to "detail", "ids" to id), 1, fixture, true).movies.firstOrNull { it.id == id }

    /** CMS episodes play as they are or through the play-page sniff. */
    override fun stream(url: String): Resolved? = null
}

/**
 * Bilibili over its web API. The site's ext is its rule document (URL or JSON text):
 * `{"cookie": "...", "classes": [{"type_id": keyword, "type_name": label}]}`, both optional.
 * Episode urls are `bili:<bvid>:<cid>`; streams are DASH data URLs.
 */
private class BiliEngine(private val site: Site, private val fetcher: Fetcher) : Engine {
    /**
     * The first call to api or categories reads this: an http(s) ext is fetched with the same
     * headers, other text is parsed as is, and invalid JSON throws from that call.
     */
    private val rule: JSONObject by lazy {
        val ext = site.ext.trim()
        val text = if (ext.startsWith("http://") || ext.startsWith("https://")) fetcher.get(ext, HEADERS) else ext
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun api(path: String, vararg params: Pair<String, String>): JSONObject? {
        val url = "https://api.bilibili.com$path".toHttpUrl().newBuilder()
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        val cookie = rule.optString("cookie")
        val root = JSONObject(fetcher.get(url.toString(), if (cookie.isEmpty()) HEADERS else HEADERS + ("Cookie" to cookie)))
        // A reply without a code reads as -1, which is neither gone nor 0, so the check below
        // throws.
        val code = root.optInt("code", -1)
        // These codes mean the item is gone: callers return an empty page or null instead of
        // failing.
        if (code in GONE) return null
        check(code == 0) { "bilibili $code ${root.optString("message")}" }
        // A success without data gives an empty object, so callers produce empty lists.
        return root.optJSONObject("data") ?: JSONObject()
    }

    override fun browse(page: Int): MoviePage {
        val data = api("/x/web-interface/popular", "pn" to "$page", "ps" to "20") ?: return MoviePage(emptyList(), false)
        // A missing no_more counts as true, which ends paging.
        return MoviePage(movies(data.optJSONArray("list")), !data.optBoolean("no_more", true))
    }

    /**
     * Categories are search keywords, so browsing one is a keyword search.
     */
    override fun browse(page: Int, category: String) = search(category, page)

    override fun categories(): List<Category> {
        val list = rule.optJSONArray("classes") ?: return emptyList()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.mapNotNull { o ->
            val id = o.optString("type_id").ifEmpty { return@mapNotNull null }
            Category(id, o.optString("type_name").ifEmpty { id })
        }
    }

    override fun search(word: String, page: Int): MoviePage {
        val data = api(
            "/x/web-interface/search/type", "search_type" to "video", "keyword" to word, "page" to "$page",
        ) ?: return MoviePage(emptyList(), false)
        // A missing numPages reads as 0, so hasMore is false.
        return MoviePage(movies(data.optJSONArray("result")), page < data.optInt("numPages"))
    }

    override fun detail(id: String): Movie? {
        val data = api("/x/web-interface/view", "bvid" to id) ?: return null
        val pages = data.optJSONArray("pages")
        // A blank part title falls back to the page number, e.g. page 3 gives "P3"; resolve is
        // true so the url goes through stream.
        val episodes = (0 until (pages?.length() ?: 0)).mapNotNull { pages?.optJSONObject(it) }.map { p ->
            Episode(p.optString("part").ifBlank { "P${p.optInt("page")}" }, "$PREFIX$id:${p.optLong("cid")}", true)
        }
        // The requested id is kept, and a movie with no pages has no lines.
        return movie(data).copy(id = id, lines = if (episodes.isEmpty()) emptyList() else listOf(Line("Bilibili", episodes)))
    }

    override fun stream(url: String): Resolved? {
        if (!url.startsWith(PREFIX)) return null
        // For example "bili:BV1x:123" splits into "BV1x" and "123"; any other number of parts
        // gives null.
        val (bvid, cid) = url.removePrefix(PREFIX).split(':').takeIf { it.size == 2 } ?: return null
        val data = api(
            "/x/player/playurl", "bvid" to bvid, "cid" to cid, "qn" to "80", "fnval" to "16", "fourk" to "1",
        ) ?: return null
        // A successful reply without dash data throws.
        val dash = data.optJSONObject("dash") ?: error("bilibili no dash")
        return Resolved(BiliDash.dataUrl(dash), null, HEADERS)
    }

    /**
     * Items without a bvid give an empty id and are dropped.
     */
    private fun movies(list: org.json.JSONArray?): List<Movie> =
        (0 until (list?.length() ?: 0)).mapNotNull { list?.optJSONObject(it) }.map { movie(it) }.filter { it.id.isNotEmpty() }

    private fun movie(o: JSONObject): Movie {
        val pic = o.optString("pic").let { if (it.startsWith("//")) "https:$it" else it }
        val pubdate = o.optLong("pubdate")
        // Seconds since the epoch in UTC; a missing or zero pubdate leaves the year blank.
        val year = if (pubdate > 0) Instant.ofEpochSecond(pubdate).atZone(ZoneOffset.UTC).year.toString() else ""
        val author = o.optJSONObject("owner")?.optString("name") ?: o.optString("author")
        return Movie(
            o.optString("bvid"),
            Catalog.plain(o.optString("title")),
            year,
            pic,
            author,
            Catalog.plain(o.optString("desc").ifEmpty { o.optString("description") }),
            emptyList(),
        )
    }

    companion object {
        const val PREFIX = "bili:"
        private val GONE = setOf(-404, 62002, 62004)
        val HEADERS = mapOf(
            "Referer" to "https://www.bilibili.com/",
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        )
    }
}
