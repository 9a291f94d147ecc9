/*
 * Keeps four kinds of per-site state, each in its own SharedPreferences file and each mirrored
 * into Compose state so readers recompose on change: probe health records, manual pins, the last
 * failure message, and a capped playback-failure count. Every entry is keyed by id(), a hash of
 * the site's kind, api and ext. record() turns each probe result into a consecutive-failure count
 * and drops the pin once a site succeeds again. usable() and failing() read that count. clear()
 * wipes all four stores together.
 */
package dev.melvito.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.melvito.vod.Site

class SiteHealth(context: Context) {
    private val prefs = context.getSharedPreferences("site_health_v1", Context.MODE_PRIVATE)
    private val pins = context.getSharedPreferences("site_pins_v1", Context.MODE_PRIVATE)
    private val details = context.getSharedPreferences("site_failures_v1", Context.MODE_PRIVATE)
    private val plays = context.getSharedPreferences("site_play_v1", Context.MODE_PRIVATE)

    /** Last failure detail per site; query strings are masked before it is stored. */
    fun detail(s: Site): String = details.getString(id(s), "").orEmpty()
    fun setDetail(s: Site, message: String?) {
        // Everything from a "?" up to the next whitespace or quote becomes "?…". Runs of
        // whitespace collapse to one space, and the result is cut to 180 characters. An empty
        // result removes the stored entry.
        val safe = message.orEmpty().replace(Regex("\\?[^\\s\"']*"), "?…").replace(Regex("\\s+"), " ").trim().take(180)
        details.edit().apply { if (safe.isEmpty()) remove(id(s)) else putString(id(s), safe) }.apply()
    }

    /** Playback failures per site. Bounded penalty, cleared by any success. */
    var playFails: Map<String, Int> by mutableStateOf(
        plays.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap()
    )
        private set

    /**
     * Loaded from prefs once at construction. After that, put() writes to both the map and prefs.
     */
    var all: Map<String, Health> by mutableStateOf(read())
        private set
    var pinned: Set<String> by mutableStateOf(pins.all.keys.toSet())
        private set

    /**
     * Sites with the same kind, api and ext share one entry.
     */
    fun id(s: Site) = "${s.kind}|${s.api}|${s.ext}".hashCode().toUInt().toString(16)
    operator fun get(s: Site) = all[id(s)]

    // Pinned sites are always usable; otherwise a failing site is not.
    fun usable(s: Site): Boolean = id(s) in pinned || get(s)?.let { it.ok || (it.fails < 2 && !it.fresh()) } != false

    // Same threshold as usable, ignoring pins.
    fun failing(s: Site): Boolean = get(s)?.let { !it.ok && (it.fails >= 2 || it.fresh()) } == true

    fun isPinned(s: Site) = id(s) in pinned

    /** Manually keeps a site usable regardless of its health. */
    fun pin(s: Site, on: Boolean) {
        pinned = if (on) pinned + id(s) else pinned - id(s)
        pins.edit().apply { if (on) putBoolean(id(s), true) else remove(id(s)) }.apply()
    }

    fun record(s: Site, ok: Boolean, ms: Long, reason: String) {
        // The previous count carries over only if the last record was also a failure. So fail,
        // fail gives 2, while ok, fail gives 1.
        val fails = if (ok) 0 else (get(s)?.takeIf { !it.ok }?.fails ?: 0) + 1
        put(s, Health(ok, ms, System.currentTimeMillis(), reason, fails))
        if (ok && isPinned(s)) pin(s, false)    // recovered; the manual pin is no longer needed
    }

    fun put(s: Site, h: Health) {
        all = all + (id(s) to h)
        // Stored as "ok,ms,at,reason,fails", the order read() parses.
        prefs.edit().putString(id(s), "${if (h.ok) 1 else 0},${h.ms},${h.at},${h.reason},${h.fails}").apply()
    }

    /** Grow (fail) or clear (success) the playback penalty, capped at 5. */
    fun played(s: Site, ok: Boolean) {
        // The count stops at 5, so a further failure leaves it at 5.
        val next = if (ok) 0 else (playFails[id(s)] ?: 0).inc().coerceAtMost(5)
        // An unchanged value returns early, so repeated successes or failures past the cap cause
        // no state or prefs write.
        if ((playFails[id(s)] ?: 0) == next) return
        playFails = playFails + (id(s) to next)
        plays.edit().apply { if (next == 0) remove(id(s)) else putInt(id(s), next) }.apply()
    }
    fun playPenalty(s: Site) = playFails[id(s)] ?: 0

    fun clear() {
        details.edit().clear().apply(); all = emptyMap(); prefs.edit().clear().apply()
        pinned = emptySet(); pins.edit().clear().apply()
        playFails = emptyMap(); plays.edit().clear().apply()
    }

    /**
     * Entries that are not strings or have fewer than three fields are dropped. Numbers that fail
     * to parse become 0.
     */
    private fun read() = prefs.all.mapNotNull { (k, v) ->
        val p = (v as? String)?.split(',') ?: return@mapNotNull null
        if (p.size < 3) return@mapNotNull null
        // Without a fails field, a failed record counts as 1 and a healthy one as 0.
        k to Health(p[0] == "1", p[1].toLongOrNull() ?: 0, p[2].toLongOrNull() ?: 0,
            p.getOrNull(3).orEmpty(), p.getOrNull(4)?.toIntOrNull() ?: if (p[0] == "1") 0 else 1)
    }.toMap()
}
