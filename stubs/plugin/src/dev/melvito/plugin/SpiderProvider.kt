// Stand-in for the companion plugin app (outside code): the content provider that SpiderPlugin calls
// to run jar spiders. It downloads the jar the call names, checks its md5 (from "url;md5;hex"), that it
// is a jar and that it holds the spider class, then runs the one spider it knows: a bridge to the
// MacCMS vod API named by the site's ext. Registered by tests under "dev.melvito.plugin.spider".
package dev.melvito.plugin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

class SpiderProvider : ContentProvider() {
    /** Class entries of each downloaded jar, by the jar string as given. */
    private val jars = ConcurrentHashMap<String, List<String>>()

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        try {
            putString("result", when (method) {
                "warm" -> ""
                "clear" -> { jars.clear(); "" }
                else -> run(method, extras ?: Bundle())
            })
        } catch (e: Exception) {
            putString("error", e.message ?: e.javaClass.name)
        }
    }

    private fun run(method: String, extras: Bundle): String {
        val jar = extras.getString("jar").orEmpty()
        val api = extras.getString("api").orEmpty()
        val classes = jars.getOrPut(jar) { load(jar) }
        val name = api.removePrefix("csp_")
        if (classes.none { it == "$name.class" || it.endsWith("/$name.class") }) {
            throw ClassNotFoundException("Didn't find class \"$api\" in $jar")
        }
        val args = JSONArray(extras.getString("args") ?: "[]")
        return Cms(extras.getString("ext").orEmpty()).call(method, args)
    }

    /** Downloads the jar and lists its entries. */
    private fun load(jar: String): List<String> {
        val parts = jar.split(';')
        val bytes = fetch(parts[0])
        val md5 = parts.getOrNull(2)?.takeIf { parts.getOrNull(1) == "md5" }
        if (md5 != null) {
            val sum = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            if (!sum.equals(md5, ignoreCase = true)) error("jar md5 mismatch")
        }
        val names = ArrayList<String>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) names += (zip.nextEntry ?: break).name
        }
        if (names.isEmpty()) error("not a jar")
        return names
    }

    /** The spider: home, homeVod, category, search, detail and play over a MacCMS vod API. */
    private class Cms(private val api: String) {
        fun call(method: String, args: JSONArray): String = when (method) {
            "home" -> JSONObject().put("class", get("ac=list").optJSONArray("class") ?: JSONArray()).toString()
            "homeVod" -> list(get("ac=detail&pg=1")).toString()
            "category" -> page(get("ac=detail&t=${enc(args.getString(0))}&pg=${enc(args.optString(1, "1"))}")).toString()
            "search" -> page(get("ac=detail&wd=${enc(args.getString(0))}&pg=${enc(args.optString(2, "1"))}")).toString()
            "detail" -> JSONObject().put("list", get("ac=detail&ids=${enc(args.getString(0))}").optJSONArray("list") ?: JSONArray()).toString()
            // The episode ids of this API are the media addresses themselves.
            "play" -> JSONObject().put("parse", 0).put("url", args.getString(1)).put("header", JSONObject()).toString()
            else -> error("no method $method")
        }

        private fun list(o: JSONObject): JSONObject = JSONObject().put("list", brief(o.optJSONArray("list")))

        private fun page(o: JSONObject): JSONObject = list(o)
            .put("page", o.optInt("page", 1)).put("pagecount", o.optInt("pagecount", 1))
            .put("limit", o.optInt("limit")).put("total", o.optInt("total"))

        /** Listing items as spiders give them: without play lines. */
        private fun brief(items: JSONArray?): JSONArray = JSONArray().apply {
            for (i in 0 until (items?.length() ?: 0)) {
                val v = items!!.getJSONObject(i)
                put(JSONObject().put("vod_id", v.opt("vod_id")).put("vod_name", v.optString("vod_name"))
                    .put("vod_pic", v.optString("vod_pic")).put("vod_remarks", v.optString("vod_remarks"))
                    .put("vod_year", v.optString("vod_year")))
            }
        }

        private fun get(query: String): JSONObject =
            JSONObject(String(fetch(api + (if ('?' in api) "&" else "?") + query), Charsets.UTF_8))

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        fun fetch(url: String): ByteArray {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            try {
                if (c.responseCode !in 200..299) error("HTTP ${c.responseCode} $url")
                return c.inputStream.use { it.readBytes() }
            } finally {
                c.disconnect()
            }
        }
    }
}
