package dev.melvito.player

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import dev.melvito.vod.Site
import org.json.JSONArray

/** Last-used source + a short recents LIST, remembered across launches. */
class LibraryPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("library_v1", Context.MODE_PRIVATE)
    /**
     * Read once at construction; held as Compose state so readers of [recent] recompose after
     * [visit].
     */
    private val recentState = mutableStateOf(read())
    val recent get() = recentState.value
    private fun setRecent(value: List<String>) { recentState.value = value }
    /** The last-used source key, if it is still among [sites] and [usable]; otherwise empty. */
    fun start(sites: List<Site>, usable: (Site) -> Boolean): String {
        val last = prefs.getString("last", "") ?: ""
        // Empty when the saved key is gone or no longer usable, so callers can fall back.
        return last.takeIf { sites.any { site -> site.key == last && usable(site) } } ?: ""
    }
    /** Record [key] as last-used and push it to the front of the recents list. */
    fun visit(key: String) {
        // Moves the key to the front without duplicates, capped at RECENT: [a, b, c] visiting b
        // gives [b, a, c].
        setRecent((listOf(key) + recent.filterNot { it == key }).take(RECENT))
        // Runs after setRecent so the stored JSON is the updated list; apply() writes
        // asynchronously.
        prefs.edit().putString("last", key).putString("recent", JSONArray(recent).toString()).apply()
    }
    /** Saved category per source id, so each source reopens where the user left it. */
    fun category(site: String): String = prefs.getString("cat_$site", "") ?: ""
    fun setCategory(site: String, id: String) = prefs.edit().putString("cat_$site", id).apply()
    /** Parsed tolerantly — a corrupt/missing value is an empty list, never a crash on start. */
    private fun read(): List<String> = runCatching {
        // The "[]" default makes a missing key parse to an empty list.
        val a = JSONArray(prefs.getString("recent", "[]"))
        List(a.length()) { a.getString(it) }
    }.getOrDefault(emptyList())
    private companion object { const val RECENT = 6 }
}
