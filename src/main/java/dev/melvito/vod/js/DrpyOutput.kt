package dev.melvito.vod.js

import dev.melvito.vod.MediaRules
import dev.melvito.vod.Movie
import dev.melvito.vod.MoviePage
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads what a drpy (or jar spider) method returned: TVBox JSON such as
 * {"list":[{"vod_id","vod_name","vod_pic",...}],"pagecount":n} for pages and details, and
 * {"parse":0|1,"jx":0|1,"url","header"} or a bare URL for play. Output that is blank throws
 * [EmptyRuleOutput]; malformed or too deeply nested JSON throws [JSONException].
 */
object DrpyOutput {
    class Detail(val movie: Movie, val lines: List<DetailLine>)

    class DetailLine(val name: String, val episodes: List<DetailEpisode>)

    class DetailEpisode(val title: String, val playId: String)

    fun page(out: String, page: Int, limits: SandboxLimits): MoviePage {
        val o = json(out, limits)
        val list = o.optJSONArray("list")
        val movies = (0 until (list?.length() ?: 0)).mapNotNull { list?.optJSONObject(it)?.let(::movie) }
            .filter { it.id.isNotEmpty() && it.name.isNotEmpty() }
        val count = o.optInt("pagecount", 0)
        return MoviePage(movies, if (count > 0) page < count else movies.isNotEmpty())
    }

    /** The first listed item, with its play lines: vod_play_from "A$$$B", vod_play_url "t1$id1#t2$id2$$$...". */
    fun detail(out: String, limits: SandboxLimits): Detail {
        val item = json(out, limits).optJSONArray("list")?.optJSONObject(0) ?: throw JSONException("no item")
        val from = text(item, "vod_play_from").split("$$$")
        val lines = text(item, "vod_play_url").split("$$$").mapIndexed { i, urls ->
            val episodes = urls.split('#').filter { it.isNotBlank() }.mapIndexed { j, ep ->
                if ('$' in ep) DetailEpisode(ep.substringBefore('$').trim(), ep.substringAfter('$').trim())
                else DetailEpisode("${j + 1}", ep.trim())
            }
            DetailLine(from.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() } ?: "${i + 1}", episodes)
        }.filter { it.episodes.isNotEmpty() }
        return Detail(movie(item), lines)
    }

    /** Direct media, a page to sniff (parse 1), or null when unusable (jx 1, a refused or no URL). */
    fun play(out: String, limits: SandboxLimits, fixture: Boolean): JsPlay? {
        if (out.isBlank()) throw EmptyRuleOutput()
        val trimmed = out.trim()
        val o = if (trimmed.startsWith("{")) json(trimmed, limits) else JSONObject().put("url", trimmed)
        val url = text(o, "url")
        if (o.optInt("jx") == 1 || !MediaRules.resourceAllowed(url, fixture)) return null
        val headers = HashMap<String, String>()
        o.optJSONObject("header")?.let { h -> h.keys().forEach { headers[it.lowercase(Locale.ROOT)] = h.optString(it) } }
        return if (o.optInt("parse") == 1) JsPlay.Page(url, headers) else JsPlay.Direct(url, MediaRules.entry(url, fixture), headers)
    }

    private fun json(out: String, limits: SandboxLimits): JSONObject {
        if (out.isBlank()) throw EmptyRuleOutput()
        return JSONObject(bounded(out, limits))
    }

    /** [text] unchanged when its JSON nesting stays within limits.jsonDepth; else JSONException. */
    internal fun bounded(text: String, limits: SandboxLimits): String {
        var depth = 0
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '\\' -> i++
                c == '"' -> quoted = !quoted
                quoted -> {}
                c == '{' || c == '[' -> if (++depth > limits.jsonDepth) throw JSONException("too deep")
                c == '}' || c == ']' -> depth--
            }
            i++
        }
        return text
    }

    private fun movie(o: JSONObject) = Movie(
        text(o, "vod_id"),
        text(o, "vod_name"),
        text(o, "vod_year"),
        text(o, "vod_pic"),
        text(o, "vod_remarks"),
        text(o, "vod_content"),
        emptyList(),
    )

    /** A field as trimmed text, numbers included; "" when missing or null. */
    private fun text(o: JSONObject, name: String): String =
        o.opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()
}
