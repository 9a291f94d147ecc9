package dev.melvito.vod

import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Config addresses, repository indexes and the byte forms config documents come in. */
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

    /** The config JSON in a picked file: UTF-8 or UTF-16 text, base64 of it, or base64 after a `**` marker. */
    fun decode(bytes: ByteArray): String {
        val text = when {
            bytes.startsWith(0xEF, 0xBB, 0xBF) -> String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
            bytes.startsWith(0xFE, 0xFF) || bytes.startsWith(0xFF, 0xFE) -> String(bytes, Charsets.UTF_16)
            else -> String(bytes, Charsets.UTF_8)
        }
        if (text.trimStart().startsWith("{")) return text
        // Bytes before a marker (e.g. an image) are read as Latin-1 so the base64 tail survives.
        val unwrapped = unwrap(String(bytes, Charsets.ISO_8859_1))
        require(unwrapped.trimStart().startsWith("{")) { "not a config" }
        return unwrapped
    }

    /** JSON text as is; otherwise the base64 after the last `**`, or the whole text as base64. */
    internal fun unwrap(text: String): String {
        val trimmed = text.trim().removePrefix("\uFEFF")
        if (trimmed.startsWith("{")) return trimmed
        val tail = trimmed.substringAfterLast("**")
        return base64(tail)?.takeIf { it.trimStart().startsWith("{") } ?: trimmed
    }

    private fun base64(text: String): String? = runCatching {
        String(Base64.getMimeDecoder().decode(text.trim()), Charsets.UTF_8).removePrefix("\uFEFF")
    }.getOrNull()

    private fun ByteArray.startsWith(vararg prefix: Int) =
        size >= prefix.size && prefix.indices.all { this[it].toInt() and 0xff == prefix[it] }
}
