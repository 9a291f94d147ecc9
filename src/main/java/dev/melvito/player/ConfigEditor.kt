package dev.melvito.player

import java.net.URI
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.melvito.vod.ConfigDecoder
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A shortened form of an import address: scheme, host, port and the last path segment
 * (at most 32 characters). Falls back to the first 40 characters when the address can't
 * be parsed or has no host.
 */
fun maskedAddress(address: String): String {
    val uri = runCatching { URI(address) }.getOrNull() ?: return address.take(40)
    val host = uri.host ?: return address.take(40)
    val port = if (uri.port > 0) ":${uri.port}" else ""
    val segment = uri.path.orEmpty().trimEnd('/').substringAfterLast('/').take(32)
    val path = if (segment.isEmpty()) "" else if (uri.path.trim('/').contains('/')) "/…/$segment" else "/$segment"
    val query = if (uri.rawQuery != null) "?…" else ""
    return "${uri.scheme}://$host$port$path$query"
}

/**
 * Subscription maintenance: the auto-check schedule, the update summary and the
 * per-subscription editor (source compare, site picker, toggles and repository picking).
 * Works against [CatalogModel]'s internals.
 */
class ConfigEditor(private val m: CatalogModel) {

    /**
     * Keys used here: "auto_check", "checked_<id>", "disabled_<id>" and "refreshed_<id>", where id
     * is the subscription id.
     */
    private val meta: SharedPreferences get() = m.meta

    private fun now(): Long = System.currentTimeMillis()

    var updates by mutableStateOf<Map<Int, ConfigDiff>>(emptyMap()); private set
    var checkingUpdates by mutableStateOf(false); private set
    var checkFailed by mutableStateOf<Set<Int>>(emptySet()); private set

    /** Whether subscriptions are re-checked in the background. */
    var autoCheck by mutableStateOf(meta.getBoolean("auto_check", false))
        private set

    fun updateAutoCheck(on: Boolean) {
        autoCheck = on
        meta.edit().putBoolean("auto_check", on).apply()
    }

    /** When the subscription was last checked or refreshed, whichever is later. */
    fun checkedAt(id: Int): Long = maxOf(meta.getLong("checked_$id", 0L), m.refreshedAt(id))

    /** When any catalog was last refreshed or checked for updates; 0 if never. */
    fun lastChecked(): Long = m.configs
        .filter { it.address.isNotEmpty() }
        .maxOfOrNull { checkedAt(it.id) } ?: 0L

    /** Background re-check, at most twice a day. */
    fun autoCheckDue(): Boolean =
        autoCheck && m.configs.any {
            // 12 * 60 * 60_000 = 43,200,000 ms, or 12 hours. This still fits in Int before it is
            // compared with the Long difference.
            it.address.isNotEmpty() && now() - checkedAt(it.id) > 12 * 60 * 60_000
        }

    /**
     * Keys the user switched off for [c]. When none were stored yet, the supported sources
     * of [fresh] that the saved snapshot lacks are recorded as switched off.
     */
    private fun disabled(c: Subscription, fresh: List<Site>?): Set<String> {
        val key = "disabled_${c.id}"
        // A stored set is authoritative even when empty, so the seeding below runs at most once
        // per subscription.
        if (meta.contains(key)) return meta.getStringSet(key, emptySet()).orEmpty().toSet()
        // Nothing is written without a listing, so seeding can still happen on a later read.
        if (fresh == null) return emptySet()
        val saved = c.sites.map { it.key }.toSet()
        // Seeding counts sources already present but not picked as switched off, so they are not
        // reported as "added" afterwards.
        val off = fresh.filter { it.issue == null && it.kind != SiteKind.JAR }
            .map { it.key }.toSet() - saved
        meta.edit().putStringSet(key, off).apply()
        return off
    }

    /** Compare the saved snapshot of [c] with a fresh listing: added, removed and broken sources. */
    fun diff(c: Subscription, fresh: List<Site>): ConfigDiff {
        val saved = c.sites.map { it.key }.toSet()
        val off = disabled(c, fresh)
        val byKey = fresh.associateBy { it.key }
        // Sources with an issue, or switched off by the user, never count as added.
        val added = fresh.filter { it.issue == null && it.key !in saved && it.key !in off }
        val removed = c.sites.filter { it.key !in byKey }
        // Broken means still listed but now with an issue. Sources missing from the listing go to
        // removed instead.
        val broken = c.sites.filter { byKey[it.key]?.issue != null }
        return ConfigDiff(added, removed, broken)
    }

    fun checkUpdates() {
        // Only one pass at a time. The flag is reset in finally, even on cancellation.
        if (checkingUpdates) return
        checkingUpdates = true
        m.scope.launch {
            try {
                // This starts from the previous results, so a subscription whose fetch fails keeps
                // its last known diff.
                val found = HashMap<Int, ConfigDiff>(updates)
                val failed = HashSet<Int>()
                for (c in m.configs) {
                    if (c.address.isEmpty()) continue
                    try {
                        val change = diff(c, m.io.preview(c.address))
                        if (change.empty) found.remove(c.id) else found[c.id] = change
                        // The timestamp is written only on success, so failed subscriptions stay
                        // due for autoCheckDue.
                        meta.edit().putLong("checked_${c.id}", now()).apply()
                    } catch (e: Exception) {
                        // Cancellation is rethrown so the pass stops rather than marking the
                        // subscription as failed.
                        if (e is CancellationException) throw e
                        failed.add(c.id)
                    }
                }
                // Drop entries of subscriptions removed meanwhile.
                updates = found.filterKeys { id -> m.configs.any { it.id == id } }
                checkFailed = failed
            } finally {
                checkingUpdates = false
            }
        }
    }

    /**
     * This is looked up by id on each access, so it becomes null once the subscription is removed.
     */
    val current: Subscription? get() = editing?.let { id -> m.configs.firstOrNull { it.id == id } }
    var editing by mutableStateOf<Int?>(null); private set
    var name by mutableStateOf("")
    /** Freshly fetched sources; null until the first read completes. */
    var fresh by mutableStateOf<List<Site>?>(null); internal set
    /** The address [fresh] was read from; may differ from the saved one. */
    private var freshFrom by mutableStateOf<String?>(null)
    var reading by mutableStateOf(false); internal set
    var readError by mutableStateOf<Int?>(null); internal set
    var saving by mutableStateOf(false); private set
    /** Keys of the sources this subscription will expose. */
    var checked by mutableStateOf<Set<String>>(emptySet()); internal set

    /** Sibling repositories offered in place of the listing just decoded. */
    var repositories by mutableStateOf<List<Pair<String, String>>>(emptyList()); internal set

    private var job: Job? = null

    /** The application, for the content resolver and the clipboard. */
    val context: Context get() = m.getApplication()

    fun open(id: Int) {
        val config = m.configs.firstOrNull { it.id == id } ?: return
        // Cancels a read still running for the previously edited subscription, so its result
        // cannot land here.
        job?.cancel()
        editing = id
        name = config.name
        fresh = null
        freshFrom = null
        readError = null
        repositories = emptyList()
        reading = false
        checked = config.sites.map { it.key }.toSet()
        if (config.address.isNotEmpty()) read(config.address)
    }

    fun close() {
        // Ignored while a save runs. The save clears the editor itself when it succeeds.
        if (saving) return
        job?.cancel()
        editing = null
        fresh = null
        freshFrom = null
        reading = false
        repositories = emptyList()
    }

    /** Whether the freshly read sources come from an address other than the saved one. */
    val sourceChanged: Boolean
        get() {
            val config = current ?: return false
            val origin = freshFrom ?: return false
            // An empty origin means the sources came from a file, and that always counts as a
            // replacement.
            return origin != config.address || origin.isEmpty()
        }

    /** The playlist address the editor operates on: the fresh one while replacing. */
    val address: String get() = freshFrom ?: current?.address ?: ""

    /** Read sources for the edited config, from [raw] (the prefilled address when blank). */
    fun read(raw: String = current?.address ?: "", file: Uri? = null) {
        val config = current ?: return
        val address = if (file != null) "" else ConfigDecoder.normalize(raw)
        if (file == null && address.isEmpty()) return
        // An address may belong to only one subscription. The file path skips this check because
        // its address is empty.
        if (file == null && m.configs.any { it.id != config.id && it.address == address }) {
            readError = R.string.address_taken
            return
        }
        job?.cancel()
        reading = true
        readError = null
        repositories = emptyList()
        job = m.scope.launch {
            try {
                val sites = if (file != null) {
                    withContext(Dispatchers.IO) { ContentSitesLoader(file, m).run() }
                } else {
                    val text = m.io.config(address)
                    val indexed = ConfigDecoder.repositories(text, address)
                    // When an index of repositories is found, fresh and checked stay as they were.
                    // The finally block still clears reading.
                    if (indexed.isNotEmpty()) {
                        // A platform index; the listing happens for the one chosen.
                        repositories = indexed
                        return@launch
                    }
                    m.io.sites(text, address)
                }
                val offered = sites.filter { it.issue == null }.map { it.key }.toSet()
                // Example: the saved keys are {a,b,c} and the listing offers {a,d}. Then kept is
                // {b,c}, earlier picks among {a,b,c} survive, and d is added if preselect allows
                // it.
                checked = if (file == null && address == config.address) {
                    // Keep earlier picks still listed or retained, and preselect new sources.
                    val kept = config.sites.map { it.key }.toSet() - offered
                    val added = diff(config, sites).added
                        .filter { preselect(it) }.map { it.key }
                    (checked intersect (offered + kept)) + added
                } else {
                    // A replacement retracts earlier picks: they may not exist there.
                    sites.filter { it.issue == null && preselect(it) }
                        .map { it.key }.toSet()
                }
                fresh = sites
                freshFrom = address
                // The summary and the check time concern only the saved address, not a file or a
                // replacement.
                if (file != null || address != config.address) return@launch
                val change = diff(config, sites)
                updates = if (change.empty) updates - config.id
                    else updates + (config.id to change)
                meta.edit().putLong("checked_${config.id}", now()).apply()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                readError = CatalogModel.reason(e)
            } finally {
                reading = false
            }
        }
    }

    /** Reads the listing at a typed link, to be shown before it is added. */
    fun preview(link: String) = read(link)

    /** New sources are preselected unless their library is not allowed. */
    internal fun preselect(site: Site): Boolean = site.kind != SiteKind.JAR ||
        m.jars.allows(site.jarAddress)

    fun toggle(key: String) {
        if (!saving) checked = if (key in checked) checked - key else checked + key
    }

    fun setSiteAdded(key: String, on: Boolean) {
        if ((key in checked) != on) toggle(key)
    }

    /** Replace the selection wholesale, for the chooser. */
    fun select(keys: Set<String>) {
        if (!saving) checked = keys
    }

    /** Saved sources that the fresh listing no longer offers. */
    val kept: List<Site> get() {
        val config = current ?: return emptyList()
        val fresh = fresh ?: return emptyList()
        // After a replacement, saved sources that the new listing does not offer are dropped.
        if (sourceChanged) return emptyList()
        val offered = fresh.filter { it.issue == null }.map { it.key }.toSet()
        return config.sites.filter { it.key !in offered }
    }

    /** Remote sites backing the chooser: the fresh listing plus the retained ones. */
    val choices: List<Site> get() {
        val fresh = fresh
        // Fresh listing order comes first, followed by retained sources. Saving therefore adopts
        // this order.
        if (fresh != null) return fresh.filter { it.issue == null } + kept
        return current?.sites ?: emptyList()
    }

    /** Listed sources that cannot be used. */
    val unsupported: List<Site> get() {
        val fresh = fresh ?: return emptyList()
        // A saved source that is now broken appears in kept, not here.
        return fresh.filter { it.issue != null && kept.none { site -> site.key == it.key } }
    }

    /** Keys of sources that are new since the saved snapshot. */
    val added: Set<String> get() {
        val config = current ?: return emptySet()
        val fresh = fresh ?: return emptySet()
        if (sourceChanged) return emptySet()
        return diff(config, fresh).added.map { it.key }.toSet()
    }

    /** Sources being saved: the chosen ones — fresh ordering when loaded, saved order otherwise. */
    private fun result(): List<Site> =
        choices.filter { it.key in checked }

    /** Whether saving would change anything: the sources, their order and settings, or the name. */
    val changed: Boolean get() {
        val config = current ?: return false
        val sites = result()
        // Keys and api are compared in order, so reordering alone counts as a change. So does any
        // replacement of the source.
        if (name.trim() == config.name && !sourceChanged &&
            sites.map { it.key to it.api } == config.sites.map { it.key to it.api } &&
            sites.map { it.ext } == config.sites.map { it.ext }
        ) return false
        return true
    }

    /** Saving needs settled sources and at least one source checked. */
    val canSave: Boolean get() = !saving && !reading && changed && result().isNotEmpty()

    fun save() {
        val config = current ?: return
        val sites = result()
        if (sites.isEmpty() || saving) return
        saving = true
        val offered = fresh?.filter { it.issue == null }?.map { it.key }?.toSet()
        // Only offered sources are recorded as switched off. Unchecked kept sources are simply
        // dropped.
        val disabled = if (offered != null) {
            offered - checked
        } else {
            // No fresh listing: keep the earlier disabled set and add the saved sources now unchecked.
            disabled(config, null) + (config.sites.map { it.key }.toSet() - checked)
        }
        m.scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The address is freshFrom when one was read. Saving a file read therefore
                    // stores an empty address, which excludes the subscription from update checks.
                    m.store.save(Subscription(name.trim(), address, sites, config.id))
                }
                // Both timestamps move to now, so lastChecked and autoCheckDue count the save as a
                // check.
                meta.edit()
                    .putStringSet("disabled_${config.id}", disabled)
                    .putLong("refreshed_${config.id}", now())
                    .putLong("checked_${config.id}", now())
                    .apply()
                // The list is reloaded before home and the sites are examined, so they reflect
                // what was just stored.
                m.configs = withContext(Dispatchers.IO) { m.store.readAll() }
                updates = updates - config.id
                m.clearSearch()
                // Home follows the saved sources, so it may have just changed.
                val home = m.subscription
                if (home == null || home.sites.none { it.key == m.browseKey }) m.browse("")
                // Validate the sources without a health result yet.
                m.sitesOf(config.id).filter { m.health[it] == null }.takeIf { it.isNotEmpty() }?.let(m::checkHealth)
                // The editor closes only on success. On failure it stays open and shows
                // store_error.
                editing = null
                fresh = null
                freshFrom = null
                m.askJars(sites)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                readError = R.string.store_error
            } finally {
                saving = false
            }
        }
    }

    fun remove() {
        val id = editing ?: return
        m.removeConfig(id)
        updates = updates - id
        editing = null
        fresh = null
        freshFrom = null
    }
}
