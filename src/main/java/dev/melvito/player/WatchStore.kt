package dev.melvito.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.melvito.vod.Matching
import org.json.JSONArray
import org.json.JSONObject

/**
 * The playback memory: what you've watched and where you stopped, plus skip rules, per-show
 * choices, recent searches and player settings. Stored locally in SharedPreferences as JSON.
 */
class WatchStore private constructor(private val prefs: SharedPreferences) {

    /**
     * These are read from prefs once, at construction. Later changes must go through this class to
     * stay in sync.
     */
    var history by mutableStateOf(readHistory())
        private set
    var rules by mutableStateOf(readRules())
        private set
    var searches by mutableStateOf(readSearches())
        private set
    /** press-and-hold fast-forward speed */
    var holdSpeed by mutableStateOf(prefs.getFloat("hold_speed", 3f).let {
        // A stored speed outside HOLD_SPEEDS falls back to 3x.
        if (it in HOLD_SPEEDS) it else 3f
    })
        private set

    var backgroundPlay by mutableStateOf(prefs.getBoolean("background_play", false))
        private set
    fun updateBackgroundPlay(on: Boolean) {
        backgroundPlay = on; prefs.edit().putBoolean("background_play", on).apply()
    }

    /** drop into picture-in-picture automatically when leaving the player */
    var autoPip by mutableStateOf(prefs.getBoolean("auto_pip", true))
        private set
    fun updateAutoPip(on: Boolean) {
        autoPip = on; prefs.edit().putBoolean("auto_pip", on).apply()
    }

    fun updateHoldSpeed(value: Float) {
        // Values not in HOLD_SPEEDS are ignored, with nothing saved.
        if (value in HOLD_SPEEDS) {
            holdSpeed = value
            prefs.edit().putFloat("hold_speed", value).apply()
        }
    }

    // subtitle appearance
    var subSize by mutableStateOf(prefs.getFloat("sub_size", 1.0f))
        private set
    var subStyle by mutableStateOf(prefs.getInt("sub_style", 0))
        private set
    var subLift by mutableStateOf(prefs.getInt("sub_lift", 0))
        private set

    /**
     * Omitted arguments keep their current values, so callers can change one setting alone.
     */
    fun updateSubtitles(size: Float = subSize, style: Int = subStyle, lift: Int = subLift) {
        subSize = size; subStyle = style; subLift = lift
        prefs.edit().putFloat("sub_size", size).putInt("sub_style", style).putInt("sub_lift", lift).apply()
    }

    /**
     * Per-show skip timings (intro and outro, in ms), shared by every episode of the show;
     * absent until set.
     *
     * Keyed by [showKey]. Rules saved under the older [legacyKey] keep applying until one is
     * saved under the new key.
     */
    fun rule(title: String): SkipRule =
        rules[showKey(title)] ?: rules[legacyKey(title)] ?: SkipRule()

    fun setRule(title: String, rule: SkipRule) {
        val key = showKey(title)
        // Both keys are cleared first, so a rule saved here replaces any legacy-key rule for the
        // title. An inactive rule is removed instead of stored, so clearing a show's timings
        // deletes its entry.
        rules = (rules - legacyKey(title) - key).let { if (rule.active) it + (key to rule) else it }
        prefs.edit().putString("rules", JSONObject().apply {
            rules.forEach { (k, r) -> put(k, JSONArray(listOf(r.introMs, r.outroMs))) }
        }.toString()).apply()
    }

    /** Per-show subtitle + audio choice, keyed by title so every episode of the show follows along.
     *  Absent until you pick one. */
    fun show(title: String): ShowPrefs {
        return prefs.getString("show:" + showKey(title), null)?.let {
            // Corrupt JSON for a show falls back to default ShowPrefs.
            runCatching {
                JSONObject(it).let { o ->
                    ShowPrefs(
                        subtitle = o.optString("sub").ifEmpty { null },
                        audio = o.optString("audio").ifEmpty { null },
                        resize = o.optInt("resize"),
                        speed = o.optDouble("speed", 1.0).toFloat(),
                    )
                }
            }.getOrNull()
        } ?: ShowPrefs()
    }

    fun updateShow(title: String, change: (ShowPrefs) -> ShowPrefs) {
        val show = change(show(title))
        // Null choices are stored as "" and turn back into null on read, so an empty name can't be
        // told apart from no choice.
        prefs.edit().putString("show:" + showKey(title), JSONObject()
            .put("sub", show.subtitle ?: "")
            .put("audio", show.audio ?: "")
            .put("resize", show.resize)
            .put("speed", show.speed)
            .toString()).apply()
    }

    /** the saved progress for an exact source, if any */
    fun entry(site: String, id: String): WatchEntry? =
        history.firstOrNull { it.siteKey == site && it.movieId == id }

    /** Save/extend the show's progress, merging finished episodes and keeping an earlier blurb
     *  when the new entry has none. */
    fun record(entry: WatchEntry) {
        val prev = entry(entry.siteKey, entry.movieId)
        // Finished episodes are unioned, so progress from an earlier visit is never lost. For
        // example, {1,2} plus {3} gives {1,2,3}.
        val finished = (prev?.finished ?: emptySet()) + entry.finished
        // An empty blurb never overwrites one saved earlier.
        val blurb = entry.blurb.ifEmpty { prev?.blurb ?: "" }
        val merged = entry.copy(finished = finished, blurb = blurb)
        // one show, one slot: drop any other (site,id) entries for the same show
        val showKey = Matching.showKey(entry.title)
        // The merged entry goes to the front. Any other entry with the same key or the same show
        // key is dropped, so switching source keeps one slot per show. The list is capped at 40,
        // which evicts the oldest.
        history = (listOf(merged) + history.filter {
            it.key != entry.key && Matching.showKey(it.title) != showKey
        }).take(40)
        writeHistory()
    }

    fun remove(key: String) {
        history = history.filter { it.key != key }
        writeHistory()
    }

    fun clearHistory() {
        history = emptyList()
        writeHistory()
    }

    /** Remember a search you made, so the Search tab can offer it again next time. Most recent first,
     *  de-duplicated case-insensitively, capped at a dozen. */
    fun rememberSearch(term: String) {
        // The term is trimmed and cut to 60 characters before the empty check, so whitespace-only
        // input is ignored.
        val clean = term.trim().take(60)
        if (clean.isEmpty()) return
        // Saving "Foo" after "foo" leaves just "Foo" at the front.
        searches = (listOf(clean) + searches.filter { !it.equals(clean, true) }).take(12)
        prefs.edit().putString("searches", JSONArray(searches).toString()).apply()
    }

    fun clearSearches() {
        searches = emptyList()
        // Removing the key makes the next read fall back to an empty list.
        prefs.edit().remove("searches").apply()
    }

    private fun writeHistory() {
        val array = JSONArray()
        history.forEach { e ->
            array.put(
                JSONObject()
                    .put("s", e.siteKey).put("sn", e.siteName)
                    .put("id", e.movieId).put("t", e.title)
                    .put("p", e.poster).put("b", e.backdrop)
                    .put("ln", e.lineName).put("li", e.lineIndex)
                    .put("ei", e.episodeIndex).put("et", e.episodeTitle)
                    .put("ec", e.episodeCount)
                    .put("pos", e.positionMs).put("dur", e.durationMs)
                    .put("at", e.updatedAt)
                    .put("f", JSONArray(e.finished.sorted()))
                    .apply { if (e.blurb.isNotEmpty()) put("d", e.blurb) }
            )
        }
        prefs.edit().putString("history", array.toString()).apply()
    }

    private fun readHistory(): List<WatchEntry> =
        runCatching {
            // Any parse failure, including a missing "s", "id" or "t" in one entry, makes the
            // whole history load as empty.
            val array = JSONArray(prefs.getString("history", "[]"))
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                val finished = o.optJSONArray("f")
                WatchEntry(
                    siteKey = o.getString("s"), siteName = o.optString("sn"),
                    movieId = o.getString("id"), title = o.getString("t"),
                    poster = o.optString("p"), backdrop = o.optString("b"),
                    lineName = o.optString("ln"), lineIndex = o.optInt("li"),
                    episodeIndex = o.optInt("ei"), episodeTitle = o.optString("et"),
                    episodeCount = o.optInt("ec"),
                    positionMs = o.optLong("pos"), durationMs = o.optLong("dur"),
                    updatedAt = o.optLong("at"),
                    finished = if (finished == null) emptySet()
                        else (0 until finished.length()).map { finished.getInt(it) }.toSet(),
                    blurb = o.optString("d"),
                )
            }
        }.getOrDefault(emptyList())

    private fun readSearches(): List<String> =
        runCatching {
            val array = JSONArray(prefs.getString("searches", "[]"))
            (0 until array.length()).map { array.getString(it) }
        }.getOrDefault(emptyList())

    private fun readRules(): Map<String, SkipRule> =
        runCatching {
            // getString can return null, so the fallback keeps the JSON parse valid.
            val o = JSONObject(prefs.getString("rules", "{}") ?: "{}")
            // Every value must be an array of at least two longs. One bad entry makes the whole
            // map load as empty.
            o.keys().asSequence().associateWith { key ->
                val a = o.getJSONArray(key)
                SkipRule(a.getLong(0), a.getLong(1))
            }
        }.getOrDefault(emptyMap())

    companion object {
        /** speeds the press-and-hold fast-forward offers */
        val HOLD_SPEEDS = listOf(1.5f, 2f, 2.5f, 3f, 4f)

        /** Canonical show key — see [Matching.showKey]. */
        fun showKey(title: String): String = Matching.showKey(title)

        /** The older key (lowercased, whitespace and some punctuation dropped), kept so rules saved
         *  under it still resolve. */
        fun legacyKey(title: String): String =
            title.lowercase().filterNot { it.isWhitespace() || it in "·・-—_:：()（）[]【】" }

        // Double-checked locking gives one instance per process. The application context keeps the
        // store from holding an Activity.
        @Volatile private var instance: WatchStore? = null
        fun get(context: Context): WatchStore = instance ?: synchronized(this) {
            instance ?: WatchStore(
                context.applicationContext.getSharedPreferences("watch_v1", Context.MODE_PRIVATE)
            ).also { instance = it }
        }
    }
    /** A show's remembered subtitle/audio choice, with [resize] the chosen video-fit mode and
     *  [speed] the playback rate, both remembered per show. */
    data class ShowPrefs(
        val subtitle: String? = null, val audio: String? = null,
        val resize: Int = 0, val speed: Float = 1f,
    )
}
