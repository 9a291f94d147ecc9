package dev.melvito.vod

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Config addresses, repository indexes and the text of a picked config file. */
object ConfigDecoder {
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

    /** The canonical form of a typed address (https when no scheme is given); "" when unusable. */
    fun normalize(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        val full = if (SCHEME.containsMatchIn(trimmed)) trimmed else "https://$trimmed"
        return full.toHttpUrlOrNull()?.toString().orEmpty()
    }

    /**
     * The (label, url) pairs of a repository index (`urls` of name/url, or `storeHouse` of
     * sourceName/sourceUrl); empty for an ordinary config or unreadable text.
     */
    fun repositories(text: String, address: String): List<Pair<String, String>> {
        val root = runCatching { JSONObject(unwrap(text)) }.getOrNull() ?: return emptyList()
        if (root.has("sites")) return emptyList()
        val pairs = entries(root.optJSONArray("urls"), "name", "url") +
            entries(root.optJSONArray("storeHouse"), "sourceName", "sourceUrl")
        return pairs.mapNotNull { (label, link) ->
            val url = normalize(if (address.isEmpty()) link else Web.absolute(address, link.trim()))
            if (url.isEmpty() || !MediaRules.resourceAllowed(url, false)) return@mapNotNull null
            label.trim().ifEmpty { url.toHttpUrlOrNull()?.host.orEmpty() } to url
        }.distinctBy { it.second }
    }

    private fun entries(list: JSONArray?, label: String, url: String): List<Pair<String, String>> =
        (0 until (list?.length() ?: 0)).mapNotNull { i ->
            list?.optJSONObject(i)?.let { it.optString(label) to it.optString(url) }?.takeIf { it.second.isNotBlank() }
        }

    /** The config JSON in a picked file (UTF-8 text). */
    fun decode(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    /** JSON text without its surrounding space and a UTF-8 byte-order mark. */
    internal fun unwrap(text: String): String = text.trim().removePrefix("\uFEFF")
}
