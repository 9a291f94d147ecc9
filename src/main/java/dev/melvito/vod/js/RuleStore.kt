package dev.melvito.vod.js

/**
 * The scripts' local.get/set/delete store, kept in memory for the process and kept apart per site.
 * Not thread-safe: callers synchronize on it.
 */
class RuleStore {
    private val values = HashMap<String, String>()

    /** The stored value, or "" when there is none. */
    fun get(site: String, rkey: String, key: String): String = values[id(site, rkey, key)] ?: ""

    fun set(site: String, rkey: String, key: String, value: String) {
        values[id(site, rkey, key)] = value
    }

    fun delete(site: String, rkey: String, key: String) {
        values.remove(id(site, rkey, key))
    }

    private fun id(site: String, rkey: String, key: String) = "$site\u0000$rkey\u0000$key"
}
