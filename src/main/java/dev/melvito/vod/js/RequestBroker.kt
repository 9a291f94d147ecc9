package dev.melvito.vod.js

import dev.melvito.vod.MediaRules
import java.net.URLEncoder
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONObject

/**
 * Carries out a site script's req(url, options) through [transport], within [limits] and the media
 * policy. Options (drpy style): method, headers, timeout (ms), body (text) or data with postType
 * "form" (else JSON). The answer is JSON text {content, headers, code}; any failure throws, and its
 * message reaches the script as the Error's.
 */
class RequestBroker(
    private val limits: SandboxLimits,
    private val transport: (HostRequest, Long) -> HostResponse,
    private val fixture: Boolean,
) {
    fun req(url: String, options: String): String {
        if (!MediaRules.resourceAllowed(url, fixture)) throw IllegalArgumentException("url not allowed")
        val o = JSONObject(DrpyOutput.bounded(options, limits))
        val headers = HashMap<String, String>()
        o.optJSONObject("headers")?.let { h -> h.keys().forEach { headers[it.lowercase(Locale.ROOT)] = h.optString(it) } }
        val method = if (o.optString("method").equals("POST", ignoreCase = true)) "POST" else "GET"
        val data = o.optJSONObject("data")
        val body = when {
            o.has("body") -> o.optString("body")
            data == null -> null
            o.optString("postType") == "form" -> {
                headers.putIfAbsent("content-type", "application/x-www-form-urlencoded")
                data.keys().asSequence().joinToString("&") {
                    URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(data.optString(it), "UTF-8")
                }
            }
            else -> {
                headers.putIfAbsent("content-type", "application/json")
                data.toString()
            }
        }
        val timeout = o.optLong("timeout", 15_000L).coerceIn(1_000L, 30_000L)
        val r = transport(HostRequest(url, method, headers, body?.toByteArray(), timeout), limits.responseBytes.toLong())
        val charset = r.headers["content-type"]?.toMediaTypeOrNull()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        return JSONObject()
            .put("content", String(r.body, charset))
            .put("headers", JSONObject(r.headers))
            .put("code", r.code)
            .toString()
    }
}
