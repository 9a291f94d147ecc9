/*
 * Holds the Compose state behind the catalog screens. At startup it restores the saved configs and
 * merges them into one subscription of sites. From there it drives browsing, cross-site search,
 * detail pages, alternative-source lookup, health checks, jar plugin consent and install, and
 * network shares. Work runs in `scope` on the main dispatcher, with blocking calls moved to
 * Dispatchers.IO, and results are written back into mutableState fields. Late results are dropped
 * by comparing a generation counter (`libraryEpoch`, `epoch`) or a key captured at launch with the
 * current one. Page loads are children of per-feature SupervisorJobs, so one cancel stops a whole
 * batch, and failures become string resources through `reason` or short tags through `failure`.
 */
package dev.melvito.player

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import dev.melvito.vod.Category
import dev.melvito.vod.ConfigDecoder
import dev.melvito.vod.Matching
import dev.melvito.vod.Movie
import dev.melvito.vod.Site
import dev.melvito.vod.SiteIssue
import dev.melvito.vod.SiteKind
import dev.melvito.vod.js.EmptyRuleOutput
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Locale
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Catalog state: configured sources, the browsed shelf, cross-source search, detail pages and
 * network shares.
 */
class CatalogModel(app: Application) : AndroidViewModel(app) {
  /**
   * True when `browse` chose the site itself because the requested key was unknown; `loadLibrary`
   * then hands a failing or empty first page over to the next site, and clears this flag when no
   * next site remains.
   */
  private var autoPicked = false
  private var categoriesJob: Job? = null
  private var detailJob: Job? = null
  /**
   * Null between checks; `checkHealth` reads `isActive` on it to decide whether a partial request
   * is queued or started.
   */
  internal var healthJob: Job? = null
  private var importingJob: Job? = null
  /**
   * Bumped on each `browse` and on each automatic handover; `loadLibrary` captures it and drops a
   * page whose generation no longer matches.
   */
  private var libraryEpoch = 0
  private var libraryJob: Job? = null
  /**
   * Limits the automatic plugin update check in `refreshPlugin` to once per model.
   */
  private var offeredUpdate = false
  /**
   * Parent SupervisorJob of every per-site search load, so cancelling it stops the whole search.
   */
  private var queryJob: Job? = null
  private var sourcesJob: Job? = null

  /**
   * SupervisorJob keeps one failing child from cancelling its siblings or the scope;
   * Main.immediate keeps state writes on the main thread without redispatching when already there.
   * `onCleared` cancels it.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  internal val store = SourceStore(app)
  /**
   * Gathers the collaborators that page, search and share calls go through; `info` is handed a
   * lambda that forwards its requests to `httpBytes`.
   */
  internal val io = CatalogIO().apply {
    sniffer = WebSniffer(app)
    sandbox = JsSandbox(app)
    cacheDir = app.cacheDir
    plugin = SpiderPlugin(app)
    shares = Shares.get(app)
    info = MediaInfo(app) { r -> httpBytes(r) }
  }
  /** Latest items per media-server share, with the time they were fetched. */
  private val latestCache = HashMap<String, Pair<Long, List<ShareEntry>>>()

  /**
   * Filled in by `refreshCacheSize` and reset after `clearCache` finishes.
   */
  var cacheBytes by mutableStateOf(0L)
    private set

  /** Bounds concurrent shelf and category loads. */
  private val slots = Semaphore(3)

  /** Bounds concurrent search probes. */
  private val searchSlots = Semaphore(8)

  /** Bounds concurrent alternative-source probes. */
  internal val sourceSlots = Semaphore(6)

  /**
   * Setting this re-evaluates `subscription`, because the derived state reads it.
   */
  var configs by mutableStateOf<List<Subscription>>(emptyList())
    internal set
  /** Every source across the loaded configs, merged into one subscription. */
  val subscription by derivedStateOf {
    // Null when no config is loaded, which is why callers use `subscription?.sites.orEmpty()`.
    merge(configs)?.let { merged ->
      val sites = merged.sites.map { site ->
        // A jar source that cannot run yet is marked instead of failing later.
        if (site.kind == SiteKind.JAR && site.issue == null && !jarRuns(site))
          site.copy(issue = SiteIssue.PLUGIN) else site
      }
      merged.copy(sites = sites)
    }
  }
  /**
   * Sets `io.jarAllowed` to `jarRuns`, so `io`, the PLUGIN marking above and `checkHealth` all
   * apply the same rule: plugin installed and address allowed.
   */
  internal val jars = JarConsent(app).also { io.jarAllowed = ::jarRuns }
  internal val installer = PluginInstaller(app).also {
    // The result callback is assigned on the class, so the most recently built model receives it;
    // launching in `scope` runs `installed` on the main dispatcher.
    PluginInstaller.onResult = { ok -> scope.launch { installed(ok) } }
  }
  internal val updater = AppUpdater(app, scope)
  /**
   * `jarRuns` reads this state inside the derivedStateOf, so a change re-marks the jar sites in
   * `subscription`.
   */
  var pluginInstalled by mutableStateOf(plugin.available())
    private set
  /**
   * Moves from IDLE to MANUAL, PERMISSION, INSTALLING or STOPPED in `installPlugin`, and to DONE
   * or STOPPED in `installed`; `dismissJarSetup` returns only DONE, STOPPED and MANUAL to IDLE.
   */
  var jarSetup by mutableStateOf(JarSetup.IDLE)
    private set
  /**
   * Set by `askJars` with the distinct jar addresses still needing consent and the number of sites
   * affected.
   */
  var jarPrompt by mutableStateOf<JarPrompt?>(null)
    private set
  val health = SiteHealth(app)
  /** `first`/`second` are the finished probes and the total. */
  var healthProgress by mutableStateOf<Pair<Int, Int>?>(null)
    internal set

  /**
   * Good and bad counts as a pair: (0, 0) when a full check starts, null during a partial one.
   */
  var healthTally by mutableStateOf<Pair<Int, Int>?>(null)
    internal set
  /**
   * Sites waiting for the running health check, kept unique by key and drained when that check
   * ends.
   */
  internal val queuedChecks = ArrayList<Site>()
  /**
   * Holds `disabled_<id>` key sets and `refreshed_<id>` timestamps for each saved config.
   */
  internal val meta: SharedPreferences = app.getSharedPreferences("config_meta_v1", Context.MODE_PRIVATE)
  val editor = ConfigEditor(this)
  internal val shelfPrefs = LibraryPrefs(app)

  /**
   * True until the startup restore ends, whether it succeeded or failed.
   */
  var restoring by mutableStateOf(true)
    private set
  var importing by mutableStateOf(false)
    private set
  var saving by mutableStateOf(false)
    private set
  /**
   * Config being previewed before it is saved; cleared by `cancelImport`, `preview` and a
   * successful `confirm`.
   */
  var draft by mutableStateOf<Subscription?>(null)
    internal set
  /** The keys of the draft's sources the user keeps. */
  var checked by mutableStateOf<Set<String>>(emptySet())
    internal set
  /**
   * A string resource id, or null when there is no error.
   */
  var importError by mutableStateOf<Int?>(null)
    internal set
  var restoreError by mutableStateOf(false)
    private set

  // ── Search & browse ──────────────────────────────────────────────────────
  var word by mutableStateOf("")
    private set

  /** The site being browsed. Empty when no site exists. */
  var browseKey by mutableStateOf("")
    private set
  var shelves by mutableStateOf<List<Shelf>>(emptyList())
    private set
  /**
   * Keys of search shelves in the order they first returned movies; `groups` walks shelves in this
   * order.
   */
  var hitOrder by mutableStateOf<List<String>>(emptyList())
    private set
  var selected by mutableStateOf<Selection?>(null)
    private set
  var library by mutableStateOf<Shelf?>(null)
    private set
  /**
   * Alternative sources for the episode being played, built by `findSources`.
   */
  var sources by mutableStateOf<SourceSearch?>(null)
    internal set
  /** A resume waiting for its detail page to load. */
  var pendingResume by mutableStateOf<WatchEntry?>(null)
    private set
  /** Epoch of the running search; results of older searches are dropped. */
  var epoch by mutableIntStateOf(0)
    private set

  /**
   * Loads the configs on IO, then browses the start site that shelfPrefs picks among the sites
   * using `usable`. A failure sets `restoreError` and skips the update check, and the update check
   * waits 2 seconds after restore.
   */
  init {
    scope.launch {
      try {
        configs = withContext(Dispatchers.IO) { store.loadConfigs() }
        browse(shelfPrefs.start(subscription?.sites.orEmpty(), ::usable))
      } catch (e: Exception) {
        // Rethrowing cancellation lets `scope.cancel()` end the coroutine instead of recording a
        // restore failure; the same pattern recurs below.
        if (e is CancellationException) throw e
        restoreError = true
      } finally {
        restoring = false
      }
      if (restoreError) return@launch
      if (editor.autoCheckDue()) { delay(2000); editor.checkUpdates() }
    }
  }

  var checking by mutableStateOf(false)
    internal set
  var repositories by mutableStateOf<List<Pair<String, String>>>(emptyList())
    internal set
  var categories by mutableStateOf<List<Category>>(emptyList())
    private set

  /**
   * Keyed by site key for the life of the model; an empty list stored after a failed or timed-out
   * load is also served on later visits.
   */
  private val categoryCache = HashMap<String, List<Category>>()

  // ── Network shares ───────────────────────────────────────────────────────
  suspend fun latest(s: Share): List<ShareEntry> {
    // Serves a cached list younger than 300,000 ms (five minutes).
    latestCache[s.id]?.takeIf { System.currentTimeMillis() - it.first < 300_000L }?.let { return it.second }
    val list = withContext(Dispatchers.IO) {
      // A share whose client is not a MediaServerClient, or any failure, yields an empty list.
      runCatching { (shares.client(s) as? MediaServerClient)?.latest().orEmpty() }.getOrDefault(emptyList())
    }
    // Empty results are not cached, so the next call asks the server again.
    if (list.isNotEmpty()) latestCache[s.id] = System.currentTimeMillis() to list
    return list
  }

  suspend fun searchShares(word: String): List<Pair<Share, Movie>> {
    // Matching is case-insensitive with Locale.ROOT, while media servers are sent the original
    // `word`.
    val needle = word.trim().lowercase(Locale.ROOT)
    if (needle.isEmpty()) return emptyList()
    // File shares are searched in the local index; media servers are asked directly.
    val local = shares.all.filter { it.kind == ShareKind.SMB || it.kind == ShareKind.WEBDAV }.flatMap { share ->
      shares.library.items(share.id)
        .filter { it.title.lowercase(Locale.ROOT).contains(needle) || it.path.lowercase(Locale.ROOT).contains(needle) }
        .map { share to Movie(it.id, it.title, it.year, it.poster, "", "", emptyList()) }
    }
    // A failing server contributes an empty list without affecting the others.
    val remote = withContext(Dispatchers.IO) {
      shares.all.filter { it.kind == ShareKind.JELLYFIN || it.kind == ShareKind.EMBY }.flatMap { share ->
        runCatching { (shares.client(share) as MediaServerClient).search(word) }.getOrDefault(emptyList())
          .map { share to Movie(it.path, it.name, "", it.poster, "", "", emptyList()) }
      }
    }
    return local + remote
  }

  /**
   * Returns null on success, otherwise the string resource chosen by `reason`.
   */
  suspend fun scanShare(s: Share): Int? = withContext(Dispatchers.IO) {
    try {
      shares.rescan(s)
      null
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      reason(e)
    }
  }

  suspend fun titleInfo(s: Share, title: String): TitleInfo? {
    // Without a lookup token no request is made.
    if (io.info?.token.isNullOrEmpty()) return null
    return withContext(Dispatchers.IO) { runCatching { io.info?.lookup(title) }.getOrNull() }
  }

  suspend fun folderInfo(s: Share, e: ShareEntry): TitleInfo? {
    // Only SMB or WebDAV entries without a poster are looked up, by entry name, and only when a
    // token is set.
    if (e.poster.isEmpty() && (s.kind == ShareKind.SMB || s.kind == ShareKind.WEBDAV)) {
      if (!io.info?.token.isNullOrEmpty()) {
        return withContext(Dispatchers.IO) { runCatching { io.info?.lookup(e.name) }.getOrNull() }
      }
    }
    return null
  }

  /**
   * Non-null asserted; `io.shares` is assigned in the `io` initializer.
   */
  internal val shares: Shares get() = io.shares!!

  /**
   * Unlike `scanShare` and `testShare`, a listing failure propagates to the caller.
   */
  suspend fun listShare(s: Share, path: String): List<ShareEntry> = withContext(Dispatchers.IO) {
    val list = shares.client(s).list(path)
    if (s.kind != ShareKind.JELLYFIN && s.kind != ShareKind.EMBY) {
      // Folders first, then by name.
      list.sortedWith(compareBy<ShareEntry> { !it.folder }.thenComparator { a, b -> a.name.compareTo(b.name, ignoreCase = true) })
    } else list
  }

  /**
   * Same contract as `scanShare`: null when the probe passes, else a string resource.
   */
  suspend fun testShare(s: Share): Int? = withContext(Dispatchers.IO) {
    try {
      Shares.probe(s)
      null
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      reason(e)
    }
  }

  /**
   * Silently does nothing when the movie cannot be built or has no line.
   */
  suspend fun playShare(player: PlaybackModel, s: Share, folder: String, file: ShareEntry) {
    val movie = try {
      withContext(Dispatchers.IO) { shares.movie(s, folder, file) }
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      return
    }
    val line = movie.lines.firstOrNull() ?: return
    // Picks the episode whose URL matches the file; when none does, -1 is coerced to episode 0.
    val index = line.episodes.indexOfFirst { it.url == Shares.url(s, file.path) }.coerceAtLeast(0)
    player.play(s.site, movie, 0, index)
  }

  fun refreshCacheSize() {
    scope.launch { cacheBytes = withContext(Dispatchers.IO) { io.cacheBytes() } }
  }

  /**
   * The size is refreshed only after clearing finishes, since both steps run in order in one
   * coroutine.
   */
  fun clearCache() {
    scope.launch {
      withContext(Dispatchers.IO) { io.clearCache() }
      refreshCacheSize()
    }
  }

  /** Script and jar sources get a longer search deadline. */
  internal fun searchLimit(s: Site): Long =
    if (s.kind != SiteKind.JS && s.kind != SiteKind.JAR) 25_000L else 45_000L

  // ── Jar plugin ───────────────────────────────────────────────────────────
  internal val plugin: SpiderPlugin get() = io.plugin!!

  /**
   * Called through the installer callback; DONE needs both a reported success and an available
   * plugin, and DONE starts a health check of the jar sites.
   */
  internal fun installed(ok: Boolean) {
    pluginInstalled = plugin.available()
    jarSetup = if (ok && pluginInstalled) JarSetup.DONE else JarSetup.STOPPED
    if (jarSetup == JarSetup.DONE) checkJarSites()
  }

  internal fun jarRuns(s: Site): Boolean = pluginInstalled && jars.allows(s.jarAddress)

  /**
   * Re-reads plugin availability and warms the plugin on IO when any jar is allowed. While waiting
   * on install permission, it either continues the install or stops; otherwise, once per model, it
   * installs an available update.
   */
  fun refreshPlugin() {
    pluginInstalled = plugin.available()
    if (pluginInstalled && jars.allowed.isNotEmpty()) {
      scope.launch(Dispatchers.IO) { plugin.warm() }
    }
    if (jarSetup == JarSetup.PERMISSION) {
      if (installer.canInstall()) installPlugin() else jarSetup = JarSetup.STOPPED
      return
    }
    if (!offeredUpdate && jarSetup == JarSetup.IDLE && jars.allowed.isNotEmpty() && pluginInstalled) {
      offeredUpdate = true
      scope.launch {
        if (withContext(Dispatchers.IO) { installer.updateAvailable() } && installer.canInstall()) installPlugin()
      }
    }
  }

  /**
   * Built from the raw configs, so keys carry no config prefix and sources repeated across configs
   * all appear.
   */
  fun jarSites(): Map<String, List<Site>> =
    configs.flatMap { it.sites }.filter { it.kind == SiteKind.JAR }.groupBy { it.jarAddress }

  fun askJars(sites: List<Site>) {
    val pending = sites.filter { it.kind == SiteKind.JAR && !jars.allows(it.jarAddress) }
    if (pending.isNotEmpty()) {
      jarPrompt = JarPrompt(pending.map { it.jarAddress }.distinct(), pending.size)
    }
  }

  /**
   * By default accepts every address in the current prompt. When the plugin is ready with no
   * update pending, setup is marked DONE and the jar sites are checked; otherwise the plugin is
   * installed.
   */
  fun acceptJars(sources: Collection<String> = jarPrompt?.sources.orEmpty()) {
    jars.allow(sources)
    if (pluginInstalled && !installer.updateAvailable()) {
      jarSetup = JarSetup.DONE
      checkJarSites()
      return
    }
    installPlugin()
  }

  fun dismissJarPrompt() {
    jarPrompt = null
    dismissJarSetup()
  }

  fun revokeJar(address: String) {
    jars.revoke(address)
  }

  /**
   * MANUAL when no plugin is bundled, PERMISSION after asking for install rights, and INSTALLING
   * once an install starts, whose result later arrives through `installed`.
   */
  fun installPlugin() {
    jarSetup = when {
      !installer.bundled() -> JarSetup.MANUAL
      !installer.canInstall() -> {
        installer.askPermission()
        JarSetup.PERMISSION
      }
      else -> if (installer.install()) JarSetup.INSTALLING else JarSetup.STOPPED
    }
  }

  fun dismissJarSetup() {
    // PERMISSION and INSTALLING, which are still in progress, are left untouched.
    if (jarSetup != JarSetup.DONE && jarSetup != JarSetup.STOPPED && jarSetup != JarSetup.MANUAL) return
    jarSetup = JarSetup.IDLE
  }

  /**
   * `checkHealth` further drops jar sites that `io.jarAllowed` rejects.
   */
  private fun checkJarSites() {
    checkHealth(subscription?.sites.orEmpty().filter { it.kind == SiteKind.JAR && it.issue == null })
  }

  /** Joins all configs into one, dropping sources already seen; later configs prefix their keys with their id. */
  private fun merge(list: List<Subscription>): Subscription? {
    if (list.isEmpty()) return null
    val seen = HashSet<String>()
    val sites = ArrayList<Site>()
    for (sub in list) {
      for (site in sub.sites) {
        // The first config to bring a kind|api|ext triple wins; a later duplicate is dropped even
        // when its key differs.
        if (seen.add("${site.kind}|${site.api}|${site.ext}")) {
          // Only configs with id above 1 get a prefix, so a site "b" in config 3 becomes "3~b";
          // `sitesOf` relies on this.
          sites += if (sub.id > 1) site.copy(key = "${sub.id}~${site.key}") else site
        }
      }
    }
    // Names are joined with " · ", an empty name shows as "local", and the address is the first
    // config's.
    return Subscription(list.joinToString(" \u00b7 ") { it.name.ifEmpty { "local" } }, list.first().address, sites, 0)
  }

  fun usable(s: Site): Boolean = s.issue == null && health.usable(s)

  /**
   * All BILI sites collapse to the first one; every other site is deduplicated by key.
   */
  fun searchTargets(sites: List<Site>): List<Site> = sites
    .filter { it.searchable && it.issue == null && usable(it) }
    .distinctBy { if (it.kind == SiteKind.BILI) "bili" else it.key }

  /**
   * Compares the given list with the full site list to decide between a full and a partial check.
   * A partial request made while a check runs is queued; a full request cancels the running check
   * and starts over.
   */
  fun checkHealth(all: List<Site> = subscription?.sites.orEmpty()) {
    val full = all == subscription?.sites.orEmpty()
    val list = all.filter { it.kind != SiteKind.JAR || io.jarAllowed(it) }
    if (healthJob?.isActive == true && !full) {
      // A check is already running; queue the sites that are not waiting yet.
      queuedChecks += list.filter { site -> queuedChecks.none { it.key == site.key } }
      return
    }
    queuedChecks.clear()
    healthJob?.cancel()
    if (list.isEmpty()) {
      healthProgress = null
      return
    }
    // At most 6 sites are probed at once. `done` is one counter shared by every child, and
    // `biliKey` is the first issue-free BILI site, passed as "" when there is none.
    val gate = Semaphore(6)
    val done = Ref.IntRef()
    val biliKey = list.firstOrNull { it.kind == SiteKind.BILI && it.issue == null }?.key
    healthProgress = 0 to list.size
    // Good and bad counts are tallied only for a full check. For a partial check the tally is
    // null, and checkHealthSite skips it.
    healthTally = if (full) 0 to 0 else null
    // Children are launched inside `healthJob`, so cancelling it stops them all; `joinAll` waits
    // before progress is cleared.
    healthJob = scope.launch {
      list.map { site ->
        launch {
          checkHealthSite(gate, done, list, site, biliKey.orEmpty())
        }
      }.joinAll()
      healthProgress = null
      val queued = queuedChecks.toList()
      queuedChecks.clear()
      // Cleared before rerunning so the queued sites start a new check; otherwise this
      // still-active job would make them queue again.
      healthJob = null
      if (queued.isNotEmpty()) checkHealth(queued)
    }
  }

  /** Tries the first episodes of up to two movies: "" when one plays, "noplay" when none did, "detail" when no episodes were found. */
  internal suspend fun playable(s: Site, movies: List<Movie>): String {
    var tried = false
    for (movie in movies.take(2)) {
      // A movie already carrying lines is used as is; otherwise its detail page is fetched, and a
      // failure or missing movie skips it.
      val full = movie.takeIf { it.lines.isNotEmpty() }
        ?: runCatching { io.page(s, id = movie.id, slot = true).movies.firstOrNull() }.getOrNull()
        ?: continue
      // Takes the first episode of each line, capped at 3; lines with 5, 2, 0 and 4 episodes give
      // the first episode of the first, second and fourth lines.
      val episodes = full.lines.flatMap { it.episodes.take(1) }.take(3)
      tried = true
      // A probe that throws counts as not playing; the first episode that plays ends the search.
      if (episodes.any { runCatching { io.plays(s, it) }.getOrDefault(false) }) return ""
    }
    return if (tried) "noplay" else "detail"
  }

  // ── Configs ──────────────────────────────────────────────────────────────
  fun removeAll() {
    scope.launch {
      withContext(Dispatchers.IO) { store.clear() }
      configs = emptyList()
      clearSearch()
      browseKey = ""
      library = null
    }
  }

  /**
   * Returns 0 when no refresh time is recorded for that id.
   */
  fun refreshedAt(id: Int): Long = meta.getLong("refreshed_$id", 0L)

  /**
   * Uses the same key scheme as `merge`: config ids up to 1 have unprefixed keys, others start
   * with "<id>~".
   */
  fun sitesOf(id: Int): List<Site> = subscription?.sites.orEmpty().filter {
    if (id <= 1) '~' !in it.key else it.key.startsWith("$id~")
  }

  /**
   * After reloading, browsing stays on the current site if its key still exists; otherwise
   * `browse` picks a new one.
   */
  fun removeConfig(id: Int) {
    scope.launch {
      withContext(Dispatchers.IO) { store.remove(id) }
      configs = withContext(Dispatchers.IO) { store.loadConfigs() }
      clearSearch()
      if (subscription?.sites?.any { it.key == browseKey } == true) return@launch
      browseKey = ""
      library = null
      browse()
    }
  }

  fun beginImport() {
    cancelImport()
    importing = true
  }

  /**
   * Does nothing while a save runs, so the save's state is not reset under it.
   */
  fun cancelImport() {
    if (saving) return
    importingJob?.cancel()
    importingJob = null
    importing = false
    draft = null
    importError = null
    checking = false
    repositories = emptyList()
  }

  /**
   * Ignored while saving; cancels any earlier preview and resets its results before starting the
   * new one.
   */
  fun preview(rawAddress: String, file: Uri? = null) {
    if (saving) return
    val normalized = ConfigDecoder.normalize(rawAddress)
    importingJob?.cancel()
    draft = null; importError = null; checking = true; repositories = emptyList()
    // CatalogPreview offers a repository index's configs, or drafts the config with its usable sources kept.
    importingJob = scope.launch { CatalogPreview(file, this@CatalogModel, normalized).run() }
  }

  /** Previews the config a repository index offers as (label, address), or offers the saved one as a typed address does. */
  fun chooseRepository(r: Pair<String, String>, candidate: MutableState<Subscription?>) {
    repositories = emptyList()
    previewOrOpen(this, candidate, r.second)
  }

  /** Reads a picked config file into the config being edited. */
  fun importFile(uri: Uri) = editor.read(file = uri)

  /**
   * Ignored while saving.
   */
  fun toggle(key: String) {
    if (!saving) checked = if (key in checked) checked - key else checked + key
  }

  /** Saves the kept sources of the draft as one config and remembers which ones were left out. */
  fun confirm() {
    // Only issue-free, checked sources are saved; nothing happens when none remain or a save is
    // already running.
    val candidate = draft ?: return
    val enabled = candidate.sites.filter { it.issue == null && it.key in checked }
    if (enabled.isEmpty() || saving) return
    saving = true
    val sub = candidate.copy(sites = enabled)
    scope.launch {
      try {
        val id = withContext(Dispatchers.IO) { store.add(sub) }
        meta.edit()
          .putStringSet("disabled_$id", candidate.sites.filter { it.issue == null && it.key !in checked }.map { it.key }.toSet())
          .putLong("refreshed_$id", System.currentTimeMillis())
          .apply()
        configs = withContext(Dispatchers.IO) { store.loadConfigs() }
        restoreError = false
        importing = false
        draft = null
        browseKey = ""
        clearSearch()
        browse()
        // Health-checks only the new config's sites, with the same key rule as `sitesOf`, then
        // asks consent for its jar sources.
        checkHealth(subscription?.sites.orEmpty().filter {
          if (id <= 1) '~' !in it.key else it.key.startsWith("$id~")
        })
        askJars(enabled)
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Any store or reload failure shows store_error, and `saving` is reset either way.
        importError = R.string.store_error
      } finally {
        saving = false
      }
    }
  }

  /** Opens a site catalogue; when the key is unknown, a healthy or usable site is picked instead. */
  fun browse(key: String = browseKey, category: String? = null) {
    val sub = subscription ?: return
    val requested = sub.sites.firstOrNull { it.key == key }
    val site = requested
      ?: sub.sites.firstOrNull { it.issue == null && health.get(it)?.ok == true }
      ?: sub.sites.firstOrNull { it.kind == SiteKind.CMS && usable(it) }
      ?: sub.sites.firstOrNull(::usable) ?: sub.sites.firstOrNull() ?: return
    // An automatic pick may move on to the next site when its first page fails.
    autoPicked = requested == null
    browseKey = site.key
    libraryJob?.cancel()
    // Bumping the epoch makes page results of the previous shelf be discarded.
    libraryEpoch++
    library = Shelf(site, busy = false, category = category ?: shelfPrefs.category(site.key))
    // A jar site still awaiting consent gets an error shelf with paging off and no category load.
    if (site.kind == SiteKind.JAR && site.issue == SiteIssue.PLUGIN) {
      library = library!!.copy(more = false, error = R.string.jar_needs_accept)
      categories = emptyList()
      return
    }
    // A fresh child of the scope's job parents this site's page loads; it is replaced by the next
    // `browse` or handover.
    libraryJob = SupervisorJob(scope.coroutineContext[Job])
    loadCategories(site)
    loadLibrary()
  }

  fun pickSite(key: String) {
    shelfPrefs.visit(key)
    browse(key)
  }
  fun pickCategory(id: String) {
    val site = library?.site ?: return
    shelfPrefs.setCategory(site.key, id)
    browse(site.key, id)
  }

  private fun loadCategories(s: Site) {
    categoryCache[s.key]?.let {
      categories = it
      return
    }
    categories = emptyList()
    categoriesJob?.cancel()
    categoriesJob = scope.launch {
      val list = try {
        // Loads share the three shelf slots and give up after 10 seconds.
        slots.withPermit { withTimeout(10_000L) { io.categories(s) } }
      } catch (e: Exception) {
        // TimeoutCancellationException is a CancellationException, so it is excluded to turn
        // timeouts into an empty list while real cancellation still propagates.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        emptyList()
      }
      categoryCache[s.key] = list
      // The result is shown only if the user is still on this site.
      if (browseKey == s.key) categories = list
    }
  }

  fun loadLibrary() {
    val shelf = library ?: return
    // No-op while a page is loading or when the shelf has no more pages.
    if (shelf.busy || !shelf.more) return
    val generation = libraryEpoch
    val next = shelf.page + 1
    val parent = libraryJob ?: return
    library = shelf.copy(busy = true, error = null)
    scope.launch(parent) {
      val result = try {
        val page = slots.withPermit {
          io.page(shelf.site, "", page = next, category = shelf.category)
        }
        // Paging stops when the source reports no more or adds no new ids; 20 movies plus a page
        // of the same 20 with hasMore true leaves 20 movies and `more` false.
        val merged = (shelf.movies + page.movies).distinctBy { it.id }
        shelf.copy(
          movies = merged, page = next, more = page.hasMore && merged.size > shelf.movies.size,
          busy = false, error = null,
        )
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        shelf.copy(busy = false, error = reason(e))
      }
      // Drops the page if `browse` or a handover moved on meanwhile.
      if (generation != libraryEpoch) return@launch
      library = result
      // An automatically picked site whose first page fails or is empty hands over to the next site.
      if (autoPicked && next == 1 && (result.error != null || result.movies.isEmpty())) {
        val list = subscription?.sites.orEmpty()
        val index = list.indexOfFirst { it.key == shelf.site.key }
        val nextSite = list.getOrNull(index + 1)
        if (nextSite != null) {
          browseKey = nextSite.key
          libraryEpoch++
          library = Shelf(nextSite, busy = false, category = shelfPrefs.category(nextSite.key))
          libraryJob = SupervisorJob(scope.coroutineContext[Job])
          loadCategories(nextSite)
          loadLibrary()
        } else {
          autoPicked = false
        }
      }
    }
  }

  /**
   * Trims and caps the term at 200 characters, an empty term clears the search, and the term is
   * saved to the search history first.
   */
  fun search(q: String) {
    val query = q.trim().take(200)
    if (query.isEmpty()) { clearSearch(); return }
    WatchStore.get(getApplication<Application>()).rememberSearch(query)
    val all = subscription?.sites.orEmpty()
    beginQuery(query, searchTargets(all))
  }

  fun clearSearch() {
    queryJob?.cancel()
    // Bumping the epoch makes late results of the cancelled search be ignored.
    epoch++
    word = ""
    hitOrder = emptyList()
    shelves = emptyList()
  }

  // ── Resume ───────────────────────────────────────────────────────────────
  fun resume(entry: WatchEntry): Boolean {
    // Subscription sites are matched by key first, then shares by "nas:<id>"; returns false when
    // neither matches.
    val site = subscription?.sites?.firstOrNull { it.key == entry.siteKey }
      ?: shares.all.firstOrNull { "nas:${it.id}" == entry.siteKey }?.site
      ?: return false
    pendingResume = entry
    detail(site, Movie(entry.movieId, entry.title, "", entry.poster, "", "", emptyList(), entry.backdrop))
    return true
  }

  fun consumeResume() { pendingResume = null }

  /**
   * Looks for the same episode on other sites, keyed by site, movie, line and episode joined with
   * NUL characters. The same key without `force` returns without restarting. It starts with the
   * other lines of the current movie, then searches each other searchable non-BILI site by name
   * and adds the matching lines of its detail page.
   */
  fun findSources(site: Site, movie: Movie, lineIndex: Int, index: Int, force: Boolean = false) {
    val line = movie.lines.getOrNull(lineIndex) ?: return
    val episode = line.episodes.getOrNull(index) ?: return
    val key = "${site.key}\u0000${movie.id}\u0000$lineIndex\u0000$index"

    // The lines of a candidate that carry the current episode, except the one being played.
    fun matches(candidate: Movie, from: Site): List<Alternative> =
      candidate.lines.mapIndexedNotNull { i, other ->
        if (from.key == site.key && candidate.id == movie.id && i == lineIndex) null
        else Matching.episodeIndex(episode.title, index, line.episodes.size, other.episodes.map { it.title })
          ?.let { Alternative(from, candidate, i, it) }
      }

    // Writes only while `sources` still belongs to this key, so results of a superseded lookup are
    // dropped.
    fun update(transform: (SourceSearch) -> SourceSearch) {
      val current = sources?.takeIf { it.key == key } ?: return
      sources = transform(current)
    }

    if (!force && sources?.key == key) return
    sourcesJob?.cancel()
    val pending = searchTargets(subscription?.sites.orEmpty()).filter { it.key != site.key && it.kind != SiteKind.BILI }
    sources = SourceSearch(key, matches(movie, site), pending.map { it.key }.toSet())
    sourcesJob = scope.launch {
      pending.map { target ->
        launch {
          val found = try {
            sourceSlots.withPermit {
              withTimeout(searchLimit(target)) {
                // On each site, takes the first page-1 hit whose showKey equals the playing
                // movie's, then fetches that hit's detail page.
                io.page(target, movie.name, page = 1).movies
                  .firstOrNull { Matching.showKey(it.name) == Matching.showKey(movie.name) }
                  ?.let { hit -> io.page(target, id = hit.id).movies.firstOrNull { it.id == hit.id } }
              }
            }
          } catch (e: Exception) {
            // A timeout or failure counts as no match, and the site is still removed from
            // `pending`.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            null
          }
          update { search ->
            search.copy(
              found = if (found == null) search.found else search.found + matches(found, target),
              pending = search.pending - target.key,
            )
          }
        }
      }
    }
  }

  /**
   * Cancels the previous search and closes any detail page, then creates one empty shelf per site
   * and loads each first page.
   */
  private fun beginQuery(term: String, sites: List<Site>) {
    queryJob?.cancel(); backFromDetail()
    epoch++
    word = term; hitOrder = emptyList()
    shelves = sites.map { Shelf(it, busy = false) }
    queryJob = SupervisorJob(scope.coroutineContext[Job])
    sites.forEach { load(it.key) }
  }
  /**
   * Also loads later pages; it captures the epoch, term and page number before launching.
   */
  fun load(key: String) {
    val shelf = shelves.firstOrNull { it.site.key == key } ?: return
    if (shelf.busy || !shelf.more) return
    val generation = epoch; val searchWord = word; val next = shelf.page + 1
    // `set` ignores writes from an older epoch and adds the key to `hitOrder` the first time its
    // shelf has movies.
    val parent = queryJob ?: return; fun set(s: Shelf) {
      if (generation != epoch) return
      shelves = shelves.map { if (it.site.key == key) s else it }
      if (s.movies.isNotEmpty() && key !in hitOrder) hitOrder = hitOrder + key
    }
    set(shelf.copy(busy = true, error = null))
    scope.launch(parent) {
      try {
        val page = searchSlots.withPermit {
          withTimeout(searchLimit(shelf.site)) {
            io.page(shelf.site, searchWord, page = next, slot = false)
          }
        }
        // Same paging rule as `loadLibrary`: more pages only when new ids arrived.
        val merged = (shelf.movies + page.movies).distinctBy { it.id }
        set(shelf.copy(
          movies = merged,
          page = next,
          more = page.hasMore && merged.size > shelf.movies.size,
          busy = false,
          error = null,
        ))
      } catch (e: Exception) {
        // A timeout becomes an error shelf, which `reason` maps to site_timeout.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        set(shelf.copy(busy = false, error = reason(e)))
      }
    }
  }
  /** Same show on different sites, grouped and ranked. */
  fun groups(): List<List<Pair<Site, Movie>>> {
    // Groups keep the order of their first hit in `hitOrder`; a movie whose showKey is empty
    // groups by its raw name.
    val bySite = shelves.associateBy { it.site.key }
    return hitOrder.mapNotNull { bySite[it] }
      .flatMap { s -> s.movies.map { s.site to it } }
      .groupBy { Matching.showKey(it.second.name).ifEmpty { it.second.name } }
      .values.map { rank(it) }
  }

  /** Healthy sites first, then by play failures, then by response time. */
  fun <T> rank(list: List<T>, site: (T) -> Site): List<T> = list
    .sortedWith(compareBy({ health.get(site(it))?.ok != true }, { health.playPenalty(site(it)) }, { health.get(site(it))?.ms ?: Long.MAX_VALUE }))

  fun played(s: Site, ok: Boolean) = health.played(s, ok)

  private fun rank(list: List<Pair<Site, Movie>>): List<Pair<Site, Movie>> = rank(list) { it.first }

  /**
   * Opens the top-ranked entry and passes the whole group as sources, so the group must not be
   * empty.
   */
  fun openBest(group: List<Pair<Site, Movie>>) = rank(group).let { detail(it[0].first, it[0].second, it) }

  /**
   * By default the current selection's sources carry over, so switching within a group keeps them.
   * They are kept only when there are several and they include this site and movie. The summary
   * shows at once, then is replaced by the full page, or marked gone when the page lacks the
   * movie.
   */
  fun detail(site: Site, movie: Movie, sources: List<Pair<Site, Movie>> = selected?.sources.orEmpty()) {
    detailJob?.cancel()
    val same = sources.size > 1 && sources.any { it.first.key == site.key && it.second.id == movie.id }
    val keep = if (same) sources else emptyList()
    selected = Selection(site, movie, sources = keep)
    detailJob = scope.launch {
      try {
        val page = io.page(site, id = movie.id)
        val full = page.movies.find { it.id == movie.id }
        // Keep each non-empty field of the full page, falling back to the summary.
        val merged = full?.copy(
          name = movie.name.takeIf { it.isNotBlank() && full.name.startsWith(it) } ?: full.name,
          poster = full.poster.ifBlank { movie.poster },
          note = full.note.ifBlank { movie.note },
          backdrop = full.backdrop.ifBlank { movie.backdrop },
        )
        selected = Selection(site, merged ?: movie, false, if (merged == null) R.string.gone else null, keep)
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        selected = Selection(site, movie, false, reason(e), keep)
      }
    }
  }

  fun backFromDetail() { detailJob?.cancel(); selected = null; pendingResume = null }

  /**
   * The scope is cancelled first so running coroutines stop before `io` and `store` are closed.
   */
  override fun onCleared() { scope.cancel(); io.close(); store.close(); super.onCleared() }

  companion object {
    /** Classifies failures reported only through their message. */
    private fun remote(e: Exception): String? {
      // Only IllegalStateException messages are classified, in order: "timed out, HTTP 500" is a
      // timeout, and the "plugin" prefix is case-sensitive.
      val error = e as? IllegalStateException ?: return null
      val message = error.message.orEmpty()
      return when {
        message.contains(Regex("timeout|timed out", RegexOption.IGNORE_CASE)) -> "timeout"
        message.contains("jar md5 mismatch") -> "jar_md5"
        message.contains("not a jar") -> "jar_bad"
        message.startsWith("plugin") -> "plugin"
        message.contains(Regex("Didn't find class|ClassNotFoundException")) -> "jar_class"
        message.contains(Regex("unable to resolve|failed to connect|connection (refused|reset|closed)|unreachable|end of stream|no route|HTTP [45]\\d\\d|address not allowed", RegexOption.IGNORE_CASE)) -> "network"
        else -> null
      }
    }

    /** A short failure class for diagnostics. */
    internal fun failure(e: Exception): String {
      // For example an HttpFailure with status 403 gives "access", one with 500 gives "network",
      // and an unclassified exception falls back to "format".
      if (e is TimeoutCancellationException || e is InterruptedIOException) return "timeout"
      if (e is PolicyDenied) return "policy"
      if (e is HttpFailure) return if (e.status == 401 || e.status == 403) "access" else "network"
      if (e is IOException) return "network"
      if (e is EmptyRuleOutput) return "silent"
      return remote(e) ?: "format"
    }
    /** The user-facing message for a failure. */
    internal fun reason(e: Exception): Int = when {
      // SSLException is an IOException, so it is tested before the IOException branch to map to
      // err_policy instead of site_network.
      e is HttpFailure -> if (e.status == 401 || e.status == 403) R.string.site_access else R.string.site_network
      e is PolicyDenied || e is SSLException -> R.string.err_policy
      e is InterruptedIOException || e is TimeoutCancellationException -> R.string.site_timeout
      e is IOException -> R.string.site_network
      e is EmptyRuleOutput -> R.string.site_silent
      else -> when (remote(e)) { "timeout" -> R.string.site_timeout; "network" -> R.string.site_network; else -> R.string.site_format }
    }
  }
}
