package dev.melvito.vod

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Config documents into sites, and the CMS vod JSON API's answers into pages and categories. */
object Catalog {
    private const val EXT_LIMIT = 256 * 1024

    /**
     * Every site of a config document, in order; problems with one entry set its issue. A document
     * that is no config throws (JSONException / IllegalArgumentException). Relative addresses
     * resolve against [address].
     */
    fun sites(raw: String, fixture: Boolean, address: String = ""): List<Site> {
        val root = JSONObject(ConfigDecoder.unwrap(raw))
        val list = root.optJSONArray("sites") ?: throw IllegalArgumentException("no sites")
        val spider = root.opt("spider") as? String ?: ""
        val seen = HashSet<String>()
        return (0 until list.length()).map { i -> site(list.opt(i), i, spider, fixture, address, seen) }
    }

    private fun site(
        entry: Any?,
        index: Int,
        spider: String,
        fixture: Boolean,
        address: String,
        seen: MutableSet<String>,
    ): Site {
        val o = entry as? JSONObject ?: return Site("#$index", "", "", false, SiteIssue.FORM, SiteKind.CMS, "")
        val rawKey = o.opt("key").let { if (it is String || it is Number) it.toString().trim() else null }
        val name = o.opt("name") as? String
        val api = o.opt("api") as? String
        val type = o.opt("type").let { it as? Number ?: (it as? String)?.toIntOrNull() }?.toInt()
        val searchable = when (val s = o.opt("searchable")) {
            null -> true
            is Boolean -> s
            is Number -> s.toInt() != 0
            else -> s.toString().trim() !in setOf("0", "false")
        }
        val ext = when (val e = o.opt("ext")) {
            null -> ""
            is String -> e.trim()
            is JSONObject, is JSONArray -> e.toString()
            else -> null
        }
        val jar = o.opt("jar") as? String ?: ""
        val keyOk = !rawKey.isNullOrEmpty() && '~' !in rawKey && '\u0000' !in rawKey && !rawKey.startsWith("nas:")
        val unique = rawKey != null && seen.add(rawKey)
        // A key with a problem gets its position appended, so every listed key stays unique.
        val key = if (keyOk && unique) rawKey!! else "${rawKey.orEmpty()}#$index"
        val display = name?.trim()?.ifEmpty { null } ?: rawKey.orEmpty()
        fun made(kind: SiteKind, api: String, ext: String, issue: SiteIssue?) =
            Site(key, display, api, searchable, issue, kind, ext)
        if (rawKey == null || api == null || type == null || (o.has("name") && name == null)) {
            return made(SiteKind.CMS, api.orEmpty(), ext.orEmpty(), SiteIssue.FORM)
        }
        val typed = typed(type, api.trim(), ext.orEmpty(), jar.trim().ifEmpty { spider.trim() }, fixture, address, ::made)
        return when {
            !keyOk || !unique -> typed.copy(issue = SiteIssue.KEY)
            ext == null || ext.length > EXT_LIMIT -> typed.copy(ext = "", issue = SiteIssue.EXT)
            else -> typed
        }
    }

    /** The site an entry of [type] stands for, with the issue its addresses or rule give it. */
    private fun typed(
        type: Int,
        spec: String,
        ext: String,
        jarSpec: String,
        fixture: Boolean,
        address: String,
        made: (SiteKind, String, String, SiteIssue?) -> Site,
    ): Site = when {
        type == 1 -> {
            val url = absolute(spec, address, fixture)?.takeIf { it.toHttpUrlOrNull() != null }
            made(SiteKind.CMS, url ?: spec, ext, if (url == null) SiteIssue.ADDRESS else null)
        }
        type != 3 -> made(SiteKind.CMS, spec, ext, SiteIssue.TYPE)
        spec.startsWith("csp_bili", ignoreCase = true) -> {
            val rule = if (link(ext)) absolute(ext, address, fixture) else ext
            made(SiteKind.BILI, spec, rule ?: ext, if (rule == null) SiteIssue.ADDRESS else null)
        }
        spec.startsWith("csp_") -> {
            val jarUrl = absolute(jarSpec.substringBefore(';'), address, fixture)
            val resolved = jarUrl?.let { it + jarSpec.substring(jarSpec.substringBefore(';').length) }
            made(SiteKind.JAR, spec, "${resolved ?: jarSpec}\n$spec\n$ext", if (resolved == null) SiteIssue.ADDRESS else null)
        }
        spec.substringBefore('?').endsWith(".js", ignoreCase = true) -> {
            val runtime = absolute(spec, address, fixture)
            val rule = if (link(ext)) absolute(ext, address, fixture) else ext
            val issue = when {
                runtime == null -> SiteIssue.ADDRESS
                ext.isEmpty() -> SiteIssue.RULE
                rule == null -> SiteIssue.ADDRESS
                else -> null
            }
            made(SiteKind.JS, runtime ?: spec, "${runtime ?: spec}\n${rule ?: ext}", issue)
        }
        else -> made(SiteKind.CMS, spec, ext, SiteIssue.TYPE)
    }

    /** An ext that names a document rather than holding it. */
    private fun link(ext: String) = '\n' !in ext && !ext.startsWith("{") && !ext.startsWith("[") &&
        (ext.startsWith("http://") || ext.startsWith("https://") || ext.startsWith("./") ||
            ext.startsWith("../") || ext.startsWith("/") || ext.endsWith(".js") || ext.endsWith(".json"))

    /** [url] made absolute against [address] and allowed by the media rules, or null. */
    private fun absolute(url: String, address: String, fixture: Boolean): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        val full = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed
        else if (address.isEmpty()) return null
        else Web.absolute(address, trimmed)
        return full.takeIf { it.isNotEmpty() && MediaRules.resourceAllowed(it, fixture) }
    }

    /** A CMS `ac=detail` answer; lines are read only for a detail load. */
    fun movies(text: String, page: Int, fixture: Boolean, details: Boolean): MoviePage {
        val root = JSONObject(text)
        val list = root.optJSONArray("list") ?: JSONArray()
        val movies = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { o ->
            Movie(
                field(o, "vod_id"),
                field(o, "vod_name"),
                field(o, "vod_year"),
                field(o, "vod_pic"),
                field(o, "vod_remarks"),
                plain(field(o, "vod_content")),
                if (details) lines(o, fixture) else emptyList(),
            )
        }.filter { it.id.isNotEmpty() }
        val pages = field(root, "pagecount").toIntOrNull()
        return MoviePage(movies, if (pages != null) page < pages else movies.isNotEmpty())
    }

    /** A CMS `ac=list` answer's `class` entries. */
    fun categories(text: String): List<Category> {
        val list = JSONObject(text).optJSONArray("class") ?: return emptyList()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.mapNotNull { o ->
            val id = field(o, "type_id").ifEmpty { return@mapNotNull null }
            Category(id, field(o, "type_name").ifEmpty { id })
        }
    }

    /** Lines from `vod_play_from` ("a$$$b") and `vod_play_url` ("title$url#title$url$$$…"). */
    private fun lines(o: JSONObject, fixture: Boolean): List<Line> {
        val names = field(o, "vod_play_from").split("$$$")
        return field(o, "vod_play_url").split("$$$").mapIndexedNotNull { i, group ->
            val episodes = group.split('#').filter { it.isNotBlank() }.mapIndexed { j, part ->
                val title = if ('$' in part) part.substringBefore('$').trim() else ""
                val url = part.substringAfter('$').trim()
                Episode(title.ifEmpty { "${j + 1}" }, url, MediaRules.entry(url, fixture) == null)
            }
            if (episodes.isEmpty()) null else Line(names.getOrNull(i)?.trim().orEmpty().ifEmpty { "${i + 1}" }, episodes)
        }
    }

    /** A string or number field as text; whole numbers without ".0". */
    private fun field(o: JSONObject, name: String): String = when (val v = o.opt(name)) {
        is String -> v.trim()
        is Int, is Long -> v.toString()
        is Number -> if (v.toDouble() % 1.0 == 0.0) v.toLong().toString() else v.toString()
        else -> ""
    }

    private val TAG = Regex("<[^>]*>")

    /** [html] as plain text: tags (such as search marks) dropped and common entities decoded. */
    internal fun plain(html: String): String =
        TAG.replace(html, "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim()
}
