package dev.melvito.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolves titles and posters for folder and file names from TMDB. Nothing here runs without a
 * token the user entered.
 */
class MediaInfo(context: Context, private val http: (Request) -> ByteArray) {
    private val prefs = context.getSharedPreferences("media_info_v1", Context.MODE_PRIVATE)

    /** A v4 read-access bearer (or a v3 key). Blank = feature off. */
    var token by mutableStateOf(prefs.getString("tmdb", "").orEmpty())
        private set

    fun updateToken(t: String) {
        token = t.trim()
        prefs.edit().putString("tmdb", token).apply()
    }

    /**
     * Looks up a sensible title for a folder/file name. Hits are cached for 30 days, misses for
     * one day. Returns null if the search fails or finds nothing.
     */
    fun lookup(folderName: String): TitleInfo? {
        if (token.isEmpty()) return null
        val (query, year) = clean(folderName)
        if (query.length < 2) return null
        // The key is the lowercased cleaned query plus year. For example,
        // "Dune.Part.Two.2024.2160p.BluRay.x265" gives "q:dune part two|2024".
        val key = "q:" + query.lowercase() + "|" + year
        prefs.getString(key, null)?.let { raw ->
            val o = JSONObject(raw)
            // An entry with a title is a hit kept 30 days. An entry without one records a miss
            // kept 1 day (86,400,000 ms). Expired entries fall through to a fresh search.
            val ttl = if (o.has("title")) 30L else 1L
            if (System.currentTimeMillis() - o.optLong("at") < ttl * 24 * 60 * 60 * 1000) {
                return if (o.has("title")) {
                    TitleInfo(
                        o.getString("title"), o.optString("year"), o.optString("overview"),
                        o.optString("poster"), o.optString("backdrop"),
                    )
                } else null
            }
        }
        // Network and parse failures count as misses, so they are also cached for a day.
        val found = runCatching { search(query, year) }.getOrNull()
        prefs.edit().putString(
            key,
            (found?.let {
                JSONObject()
                    .put("title", it.title).put("year", it.year)
                    .put("overview", it.overview).put("poster", it.poster)
                    .put("backdrop", it.backdrop)
            } ?: JSONObject()).put("at", System.currentTimeMillis()).toString(),
        ).apply()
        return found
    }

    private fun search(query: String, year: String): TitleInfo? {
        // A token of exactly 32 hex digits is sent as the api_key query parameter. Any other token
        // goes in a Bearer header.
        val v3Key = token.matches(Regex("[0-9a-fA-F]{32}"))
        val url = "https://api.themoviedb.org/3/search/multi".toHttpUrl().newBuilder()
            .addQueryParameter("query", query)
            .addQueryParameter("language", "zh-CN")
            .addQueryParameter("include_adult", "false")
            .apply { if (v3Key) addQueryParameter("api_key", token) }
            .build()
        val req = Request.Builder().url(url).apply {
            if (!v3Key) header("Authorization", "Bearer $token")
        }.build()
        val body = JSONObject(String(http(req)))
        val results = body.optJSONArray("results") ?: return null
        val best = (0 until results.length()).map { results.getJSONObject(it) }
            .filter { it.optString("media_type") in setOf("movie", "tv") }
            .let { hits ->
                // Prefer the one whose year the folder named; otherwise trust the catalogue order.
                hits.firstOrNull { year.isNotEmpty() && (it.optString("release_date") + it.optString("first_air_date")).startsWith(year) }
                    ?: hits.firstOrNull()
            } ?: return null
        return TitleInfo(
            title = best.optString("title").ifBlank { best.optString("name") },
            year = best.optString("release_date").ifBlank { best.optString("first_air_date") }.take(4),
            overview = best.optString("overview"),
            poster = imageUrl(best.optString("poster_path"), "w342"),
            backdrop = imageUrl(best.optString("backdrop_path"), "w1280"),
        )
    }

    private fun imageUrl(path: String, size: String): String =
        if (path.isBlank() || path == "null") "" else "https://image.tmdb.org/t/p/$size$path"

    companion object {
        // Release debris in folder/file names: resolution, codec, source, group. Dropping them is
        // what makes "Dune.Part.Two.2024.2160p.BluRay.x265" search as the movie it is.
        private val noise = Regex(
            """(?i)\b(2160p|1080p|720p|480p|4k|uhd|hdr10?|dv|dovi|web-?dl|webrip|bluray|blu-ray|bdrip|remux|hdtv|x26[45]|h\.?26[45]|hevc|avc|aac|dts(-hd)?|truehd|atmos|ddp?5\.1|10bit|60fps|complete)\b""",
        )
        // Subtitle and release words common around CJK titles; left in, they spoil the search.
        private val noiseZh = Regex("""中英双字|中英字幕|国语中字|国粤双语|双语|国语|粤语|中字|全集|高清|蓝光|超清|字幕组|完结""")

        fun clean(name: String): Pair<String, String> {
            // Drops a 2–4 character extension unless it is all digits. "Movie.mkv" loses ".mkv",
            // but "Show.2024" keeps its year.
            val base = name.substringBeforeLast('.').let { if (name.contains('.') && name.substringAfterLast('.').length in 2..4 && !name.substringAfterLast('.').all(Char::isDigit)) it else name }
            // Only 19xx or 20xx not touching other digits counts, so "2160p" yields no year. The
            // first match wins.
            val year = Regex("""(?<!\d)(19|20)\d{2}(?!\d)""").find(base)?.value.orEmpty()
            val title = base
                .replace(Regex("""[\[【(（][^\]】)）]*[\]】)）]"""), " ") // [group] (中字)
                .replace(Regex("""(?i)\bS\d{1,2}(E\d{1,3})?\b|第[一二三四五六七八九十\d]+[季部]|Season\s*\d+"""), " ")
                .replace(noise, " ")
                .replace(noiseZh, " ")
                .let { if (year.isNotEmpty()) it.replace(year, " ") else it }
                .replace(Regex("""[._\-]+"""), " ")
                .replace(Regex("""\s+"""), " ")
                .trim()
            return title to year
        }
    }
}
