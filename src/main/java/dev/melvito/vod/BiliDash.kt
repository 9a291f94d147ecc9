/*
 * Turns a playurl answer's dash object into an MPD document, base64-encoded inside a data URL, and
 * reads such a URL back. dataUrl writes the MPD header, then one AdaptationSet for the video list
 * and one for the audio list through set, then encodes the whole text; fromDataUrl decodes it and
 * keeps it only if it looks like an MPD.
 */
package dev.melvito.vod

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Bilibili DASH streams as a static MPD carried in a `data:` URL. */
object BiliDash {
    private const val PREFIX = "data:application/dash+xml;base64,"

    /** The MPD XML carried by a DASH data URL, or null when [url] is anything else. Never throws. */
    fun fromDataUrl(url: String): String? {
        if (!url.startsWith(PREFIX)) return null
        // Invalid base64 makes decode throw, and runCatching turns that into null.
        return runCatching { String(Base64.getDecoder().decode(url.substring(PREFIX.length)), Charsets.UTF_8) }
            .getOrNull()?.takeIf { it.contains("<MPD") }
    }

    /** The data URL of the MPD for a playurl answer's `dash` object (absolute BaseURLs, SegmentBase ranges). */
    fun dataUrl(dash: JSONObject): String {
        val mpd = buildString {
            append("""<?xml version="1.0" encoding="UTF-8"?>""")
            append("""<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011" """)
            // optDouble prints a double, so a duration of 120 becomes "PT120.0S", and a missing
            // one becomes PT0.0S.
            append("""type="static" mediaPresentationDuration="PT${dash.optDouble("duration", 0.0)}S" """)
            append("""minBufferTime="PT${dash.optDouble("minBufferTime", 1.5)}S"><Period>""")
            set(this, "v", dash.optJSONArray("video"))
            set(this, "a", dash.optJSONArray("audio"))
            append("</Period></MPD>")
        }
        return PREFIX + Base64.getEncoder().encodeToString(mpd.toByteArray(Charsets.UTF_8))
    }

    private fun set(out: StringBuilder, prefix: String, list: JSONArray?) {
        // Entries that are not objects are skipped, and a null or empty list writes no
        // AdaptationSet.
        val items = (0 until (list?.length() ?: 0)).mapNotNull { list?.optJSONObject(it) }
        if (items.isEmpty()) return
        out.append("""<AdaptationSet segmentAlignment="true" startWithSAP="1">""")
        items.forEachIndexed { i, o ->
            val base = o.optString("baseUrl").ifEmpty { o.optString("base_url") }
            val segment = o.optJSONObject("segment_base") ?: JSONObject()
            // Ids are the prefix plus the position, such as v0 and v1 for video and a0 for audio,
            // so they stay unique across both sets.
            out.append("""<Representation id="$prefix$i" mimeType="${xml(o.optString("mimeType"))}" """)
            out.append("""codecs="${xml(o.optString("codecs"))}" bandwidth="${o.optLong("bandwidth")}"""")
            if (o.optInt("width") > 0) out.append(""" width="${o.optInt("width")}" height="${o.optInt("height")}"""")
            if (o.optString("frameRate").isNotEmpty()) out.append(""" frameRate="${xml(o.optString("frameRate"))}"""")
            out.append("><BaseURL>${xml(base)}</BaseURL>")
            out.append("""<SegmentBase indexRange="${xml(segment.optString("index_range"))}">""")
            out.append("""<Initialization range="${xml(segment.optString("initialization"))}"/></SegmentBase>""")
            out.append("</Representation>")
        }
        out.append("</AdaptationSet>")
    }

    /**
     * & is replaced first so the entities added after it are not escaped again.
     */
    private fun xml(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
