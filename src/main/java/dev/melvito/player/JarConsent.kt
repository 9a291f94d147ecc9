/*
 * Tracks which jar addresses the user has allowed, stored as keys in a private preferences file
 * and mirrored in Compose state so readers recompose on change. Each change updates the in-memory
 * set first, then writes to disk asynchronously with apply.
 */
package dev.melvito.player

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class JarConsent(context: Context) {

    private val prefs = context.getSharedPreferences(
        "jar_sources_v3",
        Context.MODE_PRIVATE
    )

    /**
     * Any stored key counts as allowed whatever its value, though this class only ever writes
     * true.
     */
    private val allowedState: MutableState<Set<String>> = mutableStateOf(prefs.all.keys.toSet())

    private fun setAllowed(addresses: Set<String>) {
        allowedState.value = addresses
    }

    val allowed: Set<String>
        get() = allowedState.value

    fun allows(address: String): Boolean = address in allowed

    /**
     * Duplicates are harmless, since both the set union and the put of an existing key leave one
     * entry.
     */
    fun allow(addresses: Collection<String>) {
        setAllowed(allowed + addresses)
        val editor = prefs.edit()
        addresses.forEach { editor.putBoolean(it, true) }
        editor.apply()
    }

    fun revoke(address: String) {
        setAllowed(allowed - address)
        prefs.edit().remove(address).apply()
    }

    fun clear() {
        setAllowed(emptySet())
        prefs.edit().clear().apply()
    }
}
