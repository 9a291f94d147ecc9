package dev.melvito.player

import android.app.Application
import android.content.Context
import dev.melvito.vod.Site
import dev.melvito.vod.SiteIssue
import dev.melvito.vod.SiteKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved configs, kept in preferences as one JSON list so they survive a restart. Ids start at 1
 * and are never reused; the list keeps the order the configs were added in.
 */
class SourceStore(app: Application) {
    private val prefs = app.getSharedPreferences("source_store_v1", Context.MODE_PRIVATE)

    @Synchronized
    fun readAll(): List<Subscription> {
        val list = JSONArray(prefs.getString("configs", "[]"))
        return (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            val sites = o.getJSONArray("sites")
            Subscription(o.getString("name"), o.getString("address"), (0 until sites.length()).map { j ->
                val s = sites.getJSONObject(j)
                Site(
                    s.getString("key"), s.getString("name"), s.getString("api"), s.getBoolean("searchable"),
                    s.optString("issue").takeIf { it.isNotEmpty() }?.let { SiteIssue.valueOf(it) },
                    SiteKind.valueOf(s.getString("kind")), s.getString("ext"),
                )
            }, o.getInt("id"))
        }
    }

    fun loadConfigs(): List<Subscription> = readAll()

    /** Stores [sub] as a new config and returns its id. */
    @Synchronized
    fun add(sub: Subscription): Int {
        val id = prefs.getInt("next_id", 1)
        write(readAll() + sub.copy(id = id), id + 1)
        return id
    }

    /** Replaces the config with [sub]'s id, or adds it when that id is gone; returns the id. */
    @Synchronized
    fun save(sub: Subscription): Int {
        val all = readAll()
        if (all.none { it.id == sub.id }) return add(sub)
        write(all.map { if (it.id == sub.id) sub else it }, prefs.getInt("next_id", 1))
        return sub.id
    }

    @Synchronized
    fun remove(id: Int) = write(readAll().filter { it.id != id }, prefs.getInt("next_id", 1))

    @Synchronized
    fun clear() = write(emptyList(), prefs.getInt("next_id", 1))

    /** Nothing stays open between calls. */
    fun close() {}

    private fun write(list: List<Subscription>, next: Int) {
        val json = JSONArray(list.map { c ->
            JSONObject().put("id", c.id).put("name", c.name).put("address", c.address).put("sites", JSONArray(c.sites.map { s ->
                JSONObject().put("key", s.key).put("name", s.name).put("api", s.api).put("searchable", s.searchable)
                    .put("issue", s.issue?.name ?: "").put("kind", s.kind.name).put("ext", s.ext)
            }))
        })
        // commit, not apply: the callers read the list back at once and report a failed write.
        if (!prefs.edit().putString("configs", json.toString()).putInt("next_id", next).commit()) error("store")
    }
}
