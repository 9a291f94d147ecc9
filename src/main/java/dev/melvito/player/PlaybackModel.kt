/*
 * Plays one open episode, file or link. play and the open methods pick a stream kind, resolving
 * the URL on a coroutine when needed, and hand a URI to start. start builds a fresh ExoPlayer and
 * media source each time, after teardown has released the previous one. A half-second tick runs
 * step, which skips intros, arms the up-next countdown, saves progress and reads ahead to prefetch
 * the next episode. Listener callbacks first check that their engine is still the current player,
 * so late events from a released engine are ignored. Failures pass through classify and failed
 * into issue, and leave or onCleared end the session and free the prefetch and cache.
 */
package dev.melvito.player

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.Log
import androidx.media3.datasource.ContentDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

import dev.melvito.vod.BiliDash
import dev.melvito.vod.Episode
import dev.melvito.vod.Matching
import dev.melvito.vod.MediaKind
import dev.melvito.vod.MediaRules
import dev.melvito.vod.Movie
import dev.melvito.vod.Resolved
import dev.melvito.vod.Site

import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the player lifecycle and the playback decisions for the open episode.
 */
class PlaybackModel(application: Application) : AndroidViewModel(application) {

    /**
     * Receives start, first-frame latency, failure and cancel reports for each attempt, from
     * start, the first-frame listener, failed and teardown.
     */
    internal val diagnostics = Diagnostics(application)
    /**
     * Holds per-show preferences and skip rules keyed by movie name, and watch entries keyed by
     * site key and movie id.
     */
    internal val store = WatchStore.get(application)

    /** The open episode, or null when nothing is open. */
    var session by mutableStateOf<PlaySession?>(null)
        private set

    /**
     * Speed applied to each new engine. changeSpeed also stores it for the show and, unless
     * boosting, pushes it to the player.
     */
    var speed by mutableStateOf(1f)

    /** Resize mode, remembered per show by name. */
    var resize by mutableIntStateOf(0)
        private set

    /**
     * True while the store's hold speed overrides speed on the player. leave clears it.
     */
    var boosting by mutableStateOf(false)
        private set

    /**
     * Steps through 0, 4 and 3, then back to 0; any other value restarts at 0. The choice is saved
     * for the current show, and nothing is saved when no session is open.
     */
    fun cycleResize() {
        resize = when (resize) {
            0 -> 4; 4 -> 3; else -> 0
        }
        session?.let { current ->
            store.updateShow(current.movie.name) { it.copy(resize = resize) }
        }
    }

    /** Remembered track choices, applied once the next source reports its tracks. */
    private var pendingTracks: WatchStore.ShowPrefs? = null

    /**
     * Forces one track group for a type, or turns the type off when group is null. With remember,
     * the choice is stored per show as the group's first-format language or "off". onTracksChanged
     * later replays that choice with remember false, so a replay does not rewrite the store.
     * Without a player it returns before storing anything.
     */
    fun selectTrack(type: Int, group: Tracks.Group?, remember: Boolean = true) {
        val p = player ?: return
        if (remember) session?.let { current ->
            val wanted = if (group == null) "off" else group.getTrackFormat(0).language
            store.updateShow(current.movie.name) {
                // Every type other than text is saved as the audio choice.
                if (type == C.TRACK_TYPE_TEXT) it.copy(subtitle = wanted) else it.copy(audio = wanted)
            }
        }
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().apply {
            // Clearing first leaves only the new override for this type; the override picks track
            // 0 of the group.
            clearOverridesOfType(type)
            if (group == null) setTrackTypeDisabled(type, true)
            else {
                setTrackTypeDisabled(type, false)
                setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            }
        }.build()
    }

    /**
     * Stores the cap so that later engines get it in start, and applies it to the running player
     * at once.
     */
    fun setVideoCap(value: Int) {
        prefs.updateVideoCap(value)
        player?.let { PlayerTuning.applyCap(it, value) }
    }
    /** Only content:// URIs are accepted. */
    fun openFile(uri: Uri): Boolean {
        if (uri.scheme != "content") return false
        // Progress of the previous playback is saved before session is cleared, because
        // saveProgress records nothing without a session.
        saveProgress()
        // With session null, step does nothing for this playback and saveProgress records nothing.
        session = null
        start(uri, InputKind.FILE_MP4)
        return true
    }
    /**
     * Accepts only what MediaRules.entry classifies as HLS or MP4. Anything else returns false and
     * leaves the current playback untouched.
     */
    fun openLink(value: String): Boolean {
        val url = value.trim()
        val media = MediaRules.entry(url, false) ?: return false
        val type = when (media) {
            MediaKind.HLS -> InputKind.VOD_HLS
            MediaKind.MP4 -> InputKind.WEB_MP4
        }
        saveProgress()
        session = null
        start(Uri.parse(url), type)
        return true
    }

    /**
     * When nothing has been started yet (source null, as after a failed resolve), the episode is
     * replayed through play at resumeAt, so resolution runs again. Otherwise the same URI and kind
     * restart from the player's position, or from resumeAt when that position is zero.
     */
    fun retry() {
        val current = session
        val uri = source
        if (uri == null && current != null) {
            play(current.site, current.movie, current.lineIndex, current.index, resumeAt)
            return
        }
        if (uri != null) {
            val type = kind ?: return
            start(uri, type, player?.currentPosition?.takeIf { it > 0 } ?: resumeAt)
        }
    }

    /**
     * URI handed to start. It is null before start runs and again after teardown, which lets retry
     * tell a failed resolve from a failed stream.
     */
    private var source: Uri? = null

    /**
     * Data source of the current network stream, closed in teardown.
     */
    private var network: RemoteMedia? = null
    /**
     * Cache-wrapped factory of the current network stream, used by readAhead to prefetch. It is
     * null for files, shares, or when PlaybackCache.wrap gives none.
     */
    private var cached: CacheDataSource.Factory? = null
    /** Cleared at teardown. */
    private var gate: LoadGate? = null
    /**
     * Current engine. Listeners compare themselves against it to ignore events from engines
     * already replaced.
     */
    var player by mutableStateOf<ExoPlayer?>(null)
        private set
    var kind by mutableStateOf<InputKind?>(null)
        private set
    /**
     * Set by onRenderedFirstFrame. saveProgress and switchSource trust the player position only
     * once it is true.
     */
    var firstFrame by mutableStateOf(false)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var pip by mutableStateOf(false)
    var tracks by mutableStateOf(Tracks.EMPTY)
        private set
    /**
     * Fresh for each engine and registered as that engine's analytics listener.
     */
    var stats by mutableStateOf(PlaybackStats())
        private set
    /** Counts steps; progress is saved every tenth one. */
    private var ticks = 0
    /**
     * Reschedules itself every 500 ms. start removes any pending copy before posting, so only one
     * chain runs, and teardown removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            step()
            handler.postDelayed(this, 500L)
        }
    }
    /**
     * Position the current attempt was asked to start at. retry and switchSource fall back to it
     * when the player has no usable position.
     */
    private var resumeAt = 0L
    internal val prefs = PlaybackPrefs.get(application)
    /**
     * Main-thread handler, so tick and deadline run on the thread that also writes the Compose
     * state.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 30 s after each start. started is cleared on the first frame, on failure and in
     * teardown, so this reports a timeout only for an attempt that still shows nothing.
     */
    private val deadline = Runnable {
        if (started != null) failed(Issue.TIMEOUT)
    }

    /**
     * Identifies one site, movie and line. The NUL separator keeps ids that contain ordinary
     * punctuation from running into each other.
     */
    private fun sourceKey(site: Site, movie: Movie, line: Int) =
        "${site.key}\u0000${movie.id}\u0000$line"

    /**
     * Ensures the intro skip is considered once per episode, on the first tick where the player is
     * ready; play resets it.
     */
    private var introChecked = false

    /** Set when the user cancels up next for this episode. */
    private var outroDismissed = false
    /**
     * One transient message at a time; each new notice replaces the last.
     */
    var notice by mutableStateOf<Notice?>(null)
        private set

    /** When the next episode fires, or null while nobody is offering one. */
    var upNextAt by mutableStateOf<Long?>(null)
        private set

    /**
     * Skip rule of the current show: introMs is where to jump at the start, and outroMs is the
     * length of the closing part.
     */
    var rule by mutableStateOf(SkipRule())
        private set
    /** Most sources tried per episode by automatic switching. */
    private val autoLimit = 3
    /**
     * Show key and episode index whose sources autoTried holds; a change clears the set.
     */
    private var autoEpisode = ""
    /**
     * Keys from sourceKey already tried for the episode in autoEpisode, kept in insertion order.
     */
    private val autoTried = LinkedHashSet<String>()

    /**
     * Read-only view of resolving_, true while play waits for a share lookup or for the resolver.
     */
    val resolving: Boolean get() = resolving_
    private var resolving_ by mutableStateOf(false)
    /**
     * Elapsed-realtime time of the current start. It becomes null once a frame renders or the
     * attempt ends, and background uses it to see that nothing has shown yet.
     */
    private var started: Long? = null
    /** Cancelled when the user leaves or another episode opens. */
    private var resolveJob: Job? = null
    var issue by mutableStateOf<Issue?>(null)
        private set
    /** Key handler supplied by the UI. */
    var keys: ((KeyEvent) -> Boolean)? = null
    /** Resolves episodes whose URL is not directly playable. */
    var resolver: (suspend (Site, Episode) -> Resolved?)? = null
    /**
     * Holds the prepared next episode under NextEpisode.key. play takes from it, and readAhead and
     * prepareNext fill it.
     */
    private val nextUp = NextEpisode(application)
    /** Data source used to prefetch the next episode. */
    private var nextNetwork: RemoteMedia? = null

    init {
        // Turns off Media3's own logging.
        Log.setLogLevel(Int.MAX_VALUE)
        PlaybackCache.warmUp(application)
    }

    /**
     * Opens episode index of line lineIndex. It returns false and changes nothing when the line or
     * episode is missing, or when the URL is not a share, not a direct stream and not resolvable.
     * Direct streams start at once, and a prepared next episode is reused. Shares and resolvable
     * pages are looked up on viewModelScope while resolving is true. startMs overrides the saved
     * position: next and previous pass 0 to start from the beginning, and jump passes null to
     * resume.
     */
    fun play(site: Site, movie: Movie, lineIndex: Int, index: Int, startMs: Long? = null): Boolean {
        val line = movie.lines.getOrNull(lineIndex) ?: return false
        val episode = line.episodes.getOrNull(index) ?: return false
        val share = episode.url.startsWith("nas://")
        val stream = if (share) null else MediaRules.entry(episode.url.trim(), false)
        val resolve = resolver
        if (!share && stream == null && (!episode.resolve || resolve == null)) return false
        // A resolve still running for the previous episode is cancelled, so its result cannot
        // start over this one.
        resolveJob?.cancel()
        resolveJob = null
        saveProgress()
        // Resume the saved position unless a start was given; positions near the start or the end are ignored.
        val known = store.entry(site.key, movie.id)?.takeIf {
            // For a 2,400,000 ms episode, a saved 2,390,000 lies within the last 15 s and is
            // ignored, as is 4,000. With an unknown duration of 0, the position only has to pass 5
            // s. The episode index and line name must also match.
            it.episodeIndex == index && it.lineName == line.name &&
                it.positionMs > 5_000 && (it.durationMs <= 0 || it.positionMs < it.durationMs - 15_000)
        }
        val resume = startMs ?: known?.positionMs
        session = PlaySession(site, movie, lineIndex, index)
        rule = store.rule(movie.name)
        val remembered = store.show(movie.name)
        pendingTracks = remembered
        resize = remembered.resize
        // changeSpeed runs after session is set, so it writes the remembered value back to the
        // same show.
        if (remembered.speed != speed) changeSpeed(remembered.speed)
        introChecked = false
        outroDismissed = false
        upNextAt = null
        // Only a positive resume shows the resumed notice; 0 or null clears any old notice.
        notice = resume?.takeIf { it > 0 }?.let { Notice(NoticeKind.RESUMED, it) }
        // Direct streams skip teardown here, because start tears down itself.
        if (stream != null) {
            start(Uri.parse(episode.url.trim()), when (stream) {
                MediaKind.HLS -> InputKind.VOD_HLS
                MediaKind.MP4 -> InputKind.WEB_MP4
            }, resume ?: 0)
            return true
        }
        // Use the next episode if it was already prepared.
        if (!share) nextUp.take(NextEpisode.key(site.key, movie.id, lineIndex, index))?.let {
            // The prepared URL, kind and headers start without resolving again.
            start(Uri.parse(it.url), it.type, resume ?: 0, it.headers)
            return true
        }
        // The old engine is torn down now, so the previous episode stops while the lookup runs.
        // kind and resolving are set afterwards, because teardown clears kind.
        teardown()
        // Captured so that a lookup finishing after another play or a leave sees that session
        // changed, and does nothing.
        val playing = session
        if (share) {
            kind = InputKind.SHARE
            resolving_ = true
            resumeAt = resume ?: 0
            resolveJob = viewModelScope.launch {
                val media = try {
                    // The share lookup runs on the IO dispatcher. Any failure other than
                    // cancellation becomes null and shows as a network issue.
                    withContext(Dispatchers.IO) { Shares.get(getApplication()).media(episode.url) }
                } catch (e: Exception) {
                    // Cancellation is rethrown so that cancelling resolveJob still ends the
                    // coroutine.
                    if (e is CancellationException) throw e
                    null
                }
                if (session !== playing) return@launch
                resolving_ = false
                if (media == null) issue = Issue.NETWORK else start(media.uri, InputKind.SHARE, resumeAt, share = media)
            }
            return true
        }
        // Shown as HLS while resolving; start later sets the real kind.
        kind = InputKind.VOD_HLS
        resolving_ = true
        resumeAt = resume ?: 0
        resolveJob = viewModelScope.launch {
            val media = try {
                resolve?.invoke(site, episode)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                null
            }
            if (session !== playing) return@launch
            resolving_ = false
            // Adds the episode page as Referer when the resolver gives none.
            val headers = streamHeaders(media, episode)
            // A DASH manifest packed in a data URL.
            if (media != null && BiliDash.fromDataUrl(media.url) != null) {
                start(Uri.parse(media.url), InputKind.VOD_DASH, resumeAt, headers)
                return@launch
            }
            // A resolved result without a kind is reported as unresolved, the same as a null
            // result.
            val type = when (media?.kind) {
                MediaKind.HLS -> InputKind.VOD_HLS
                MediaKind.MP4 -> InputKind.WEB_MP4
                null -> null
            }
            if (media == null || type == null) issue = Issue.UNRESOLVED
            else start(Uri.parse(media.url), type, resumeAt, headers)
        }
        return true
    }

    private fun streamHeaders(resolved: Resolved?, ep: Episode): Map<String, String> {
        val headers = resolved?.headers ?: emptyMap()
        if (headers.keys.any { it.equals("referer", ignoreCase = true) }) return headers
        if (!ep.url.startsWith("http")) return headers
        return headers + ("Referer" to ep.url)
    }

    /** Keeps only Referer (reduced to its origin) and User-Agent. */
    private fun requestProps(headers: Map<String, String>): Map<String, String> =
        headers.mapNotNull { (key, value) ->
            when (key.lowercase(Locale.ROOT)) {
                "referer" -> {
                    val uri = Uri.parse(value)
                    "Referer" to if (uri.scheme != null && uri.authority != null) "${uri.scheme}://${uri.authority}/" else value
                }
                "user-agent" -> "User-Agent" to value
                else -> null
            }
        }.toMap()

    /**
     * Builds a new RemoteMedia for each call, with the plugin proxy MediaRules picks for the URL.
     * Only the filtered headers become default request properties, and an empty set leaves the
     * defaults alone.
     */
    private fun network(uri: String, headers: Map<String, String>): RemoteMedia {
        val media = RemoteMedia(false, pluginProxy = MediaRules.pluginProxy(uri))
        requestProps(headers).takeIf { it.isNotEmpty() }?.let { media.factory.setDefaultRequestProperties(it) }
        return media
    }

    /**
     * Calls nextUp.begin(key) before any early return, then resolves the following episode the
     * same way play does and prefetches it through a new cached data source. Shares, DASH data
     * URLs, results without a kind and failures are skipped. On return, nextUp.attempted is
     * compared with key, so a later begin for another key discards this result.
     */
    private fun prepareNext(s: PlaySession, key: String) {
        nextUp.begin(key)
        val ep = s.line.episodes.getOrNull(s.index + 1) ?: return
        if (ep.url.startsWith("nas://")) return
        // The intro is read now, so the prefetch uses the rule that applied when preparing began.
        val intro = rule.introMs
        viewModelScope.launch {
            val stream = MediaRules.entry(ep.url.trim(), false)
            val prepared = if (stream != null) {
                NextEpisode.Prepared(
                    key, ep.url.trim(),
                    if (stream == MediaKind.HLS) InputKind.VOD_HLS else InputKind.WEB_MP4,
                    emptyMap(),
                )
            } else {
                val resolve = resolver ?: return@launch
                if (!ep.resolve) return@launch
                val resolved = try {
                    resolve(s.site, ep)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    null
                } ?: return@launch
                if (BiliDash.fromDataUrl(resolved.url) != null) return@launch
                val type = when (resolved.kind) {
                    MediaKind.HLS -> InputKind.VOD_HLS
                    MediaKind.MP4 -> InputKind.WEB_MP4
                    null -> return@launch
                }
                NextEpisode.Prepared(key, resolved.url, type, streamHeaders(resolved, ep))
            }
            val current = session ?: return@launch
            // Only a session on the same site and movie, with this key still the attempted one,
            // gets the prefetch; otherwise the result is dropped.
            if (current.site.key == s.site.key && current.movie.id == s.movie.id && nextUp.attempted == key) {
                // Only one prefetch source stays open; the previous one is closed before it is
                // replaced.
                nextNetwork?.close()
                val media = network(prepared.url, prepared.headers)
                nextNetwork = media
                // Without a cache nothing is prefetched, but nextNetwork stays set until leave or
                // the next replacement.
                val factory = PlaybackCache.wrap(getApplication(), media.factory) ?: return@launch
                nextUp.prefetch(prepared, factory, intro, prefs.videoCap)
            }
        }
    }

    /**
     * Starts the following episode from 0, ignoring its saved position. It does nothing on the
     * last episode.
     */
    fun next() {
        val current = session ?: return
        if (current.hasNext) play(current.site, current.movie, current.lineIndex, current.index + 1, 0L)
    }

    fun previous() {
        val current = session ?: return
        if (current.hasPrevious) play(current.site, current.movie, current.lineIndex, current.index - 1, 0L)
    }

    /**
     * Passes null, so a saved position for that episode can resume it.
     */
    fun jump(index: Int) {
        val current = session ?: return
        if (index != current.index) play(current.site, current.movie, current.lineIndex, index, null)
    }

    /**
     * Carries the position to another source of the same episode: the live position if a frame has
     * shown and it is positive, else resumeAt. The switch notice replaces the resumed notice that
     * play just set. Its label joins the site name and line name with " · " and drops blank parts.
     */
    fun switchSource(site: Site, movie: Movie, lineIndex: Int, index: Int): Boolean {
        val at = player?.currentPosition?.takeIf { firstFrame && it > 0 } ?: resumeAt
        val switched = play(site, movie, lineIndex, index, at)
        if (switched) {
            val label = listOf(site.name, movie.lines[lineIndex].name).filter { it.isNotBlank() }.joinToString(" · ")
            notice = Notice(NoticeKind.SWITCHED, at, label)
        }
        return switched
    }

    /**
     * Counts the current source as tried for this episode, and allows another automatic switch
     * while no more than autoLimit distinct sources have been tried. The key is the show key plus
     * the episode index, so sources from different sites share one budget. Example: the first call
     * records 1 source and returns true; three distinct sources give 3, still true; a fourth makes
     * 4 and returns false.
     */
    fun autoSwitchAllowed(): Boolean {
        val current = session ?: return false
        val episodeKey = Matching.showKey(current.movie.name) + "#" + current.index
        if (episodeKey != autoEpisode) {
            autoEpisode = episodeKey
            autoTried.clear()
        }
        autoTried.add(sourceKey(current.site, current.movie, current.lineIndex))
        return autoTried.size <= autoLimit
    }

    /**
     * True when this source has not been recorded for the episode most recently seen by
     * autoSwitchAllowed.
     */
    fun untried(site: Site, movie: Movie, line: Int): Boolean =
        !autoTried.contains(sourceKey(site, movie, line))

    /**
     * Switches like switchSource, then relabels its notice as automatic, reusing the position
     * switchSource stored in that notice.
     */
    fun autoSwitch(site: Site, movie: Movie, lineIndex: Int, index: Int): Boolean {
        val switched = switchSource(site, movie, lineIndex, index)
        if (switched) {
            val at = notice?.ms ?: 0L
            val label = listOf(site.name, movie.lines[lineIndex].name).filter { it.isNotBlank() }.joinToString(" · ")
            notice = Notice(NoticeKind.AUTO_SWITCHED, at, label)
        }
        return switched
    }

    /**
     * Stops the countdown and keeps step from arming it again for this episode. readAhead also
     * stops holding loading at the outro.
     */
    fun cancelUpNext() {
        upNextAt = null
        outroDismissed = true
    }

    /**
     * Saves the rule for the show and re-enables up next, so a new outro length can arm it again.
     * It does nothing without a session.
     */
    fun updateRule(value: SkipRule) {
        val current = session ?: return
        store.setRule(current.movie.name, value)
        rule = value
        outroDismissed = false
    }

    /**
     * Seeks back to where playback was before the skip, which the notice stores as ms. Any other
     * notice is left alone.
     */
    fun undoIntroSkip() {
        val shown = notice ?: return
        if (shown.kind != NoticeKind.INTRO_SKIPPED) return
        player?.seekTo(shown.ms)
        notice = null
    }

    fun dismissNotice() {
        notice = null
    }

    /**
     * While boosting, only the stored speed changes; boost(false) restores it later.
     */
    fun changeSpeed(value: Float) {
        speed = value
        session?.let { current ->
            store.updateShow(current.movie.name) { it.copy(speed = value) }
        }
        if (!boosting) player?.setPlaybackSpeed(value)
    }

    /**
     * Ignores repeated calls with the same state, so setPlaybackSpeed runs only on a change.
     */
    fun boost(on: Boolean) {
        if (boosting == on) return
        boosting = on
        player?.setPlaybackSpeed(if (on) store.holdSpeed else speed)
    }

    /**
     * Runs every 500 ms. It returns early without a player or session, or while an issue is shown.
     * An unknown duration counts as 0.
     */
    private fun step() {
        val engine = player ?: return
        val current = session ?: return
        if (issue != null) return
        val position = engine.currentPosition
        val duration = engine.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
        if (!introChecked && engine.playbackState == Player.STATE_READY) {
            introChecked = true
            val intro = rule.introMs
            // With introMs 90,000, the skip happens only if the position is below 88,500 and the
            // duration is unknown or longer than 90 s. The notice keeps the old position for
            // undoIntroSkip.
            if (intro > 0 && position < intro - 1500 && (duration == 0L || intro < duration)) {
                engine.seekTo(intro)
                notice = Notice(NoticeKind.INTRO_SKIPPED, position)
            }
        }
        val outro = rule.outroMs
        // With an outro rule, the countdown arms once the remaining time is within outroMs and the
        // episode is more than 30 s longer than the outro. Without one, episodes over two minutes
        // arm in their last 20 s. Example: outroMs 60,000 and duration 1,500,000 arm at position
        // 1,440,000 or later.
        val nearEnd = if (outro > 0) duration > outro + 30_000 && duration - position <= outro
        else duration > 120_000 && duration - position <= 20_000
        if (duration > 0 && current.hasNext && upNextAt == null && !outroDismissed && nearEnd &&
            engine.playbackState == Player.STATE_READY
        ) {
            // Arms once. upNextAt stays set until cancelUpNext, play or leave clears it.
            upNextAt = SystemClock.elapsedRealtime() + UP_NEXT_MS
        }
        val due = upNextAt
        // Fires when the deadline has passed and the player is playing or set to play, so a paused
        // player waits. Returning skips the rest of the tick because next has already replaced the
        // episode.
        if (due != null && SystemClock.elapsedRealtime() >= due && (engine.isPlaying || engine.playWhenReady)) {
            next()
            return
        }
        // At 500 ms per tick, progress is saved every 5 s and readAhead runs every 2 s; the second
        // check uses the counter already incremented.
        if (++ticks % 10 == 0) saveProgress()
        if (ticks % 4 == 0) readAhead(engine, current, position, duration)
    }

    /**
     * Prefetches the current stream up to until, and decides when to prepare the next episode.
     * When an outro applies, until is the outro start plus 15 s, capped at the duration; otherwise
     * it is the whole duration. Example: duration 1,500,000 and outroMs 60,000 give outroAt
     * 1,440,000 and until 1,455,000.
     */
    private fun readAhead(engine: ExoPlayer, s: PlaySession, pos: Long, dur: Long) {
        if (dur <= 0 || engine.playbackState != Player.STATE_READY) return
        val outroAt = if (rule.outroMs > 0 && dur > rule.outroMs + 30_000) dur - rule.outroMs else null
        val until = if (outroAt != null) minOf(outroAt + 15_000, dur) else dur
        // Times here are in ms and the gate takes µs, hence the factor of 1000. The hold applies
        // only when an outro and a next episode exist and up next was not dismissed.
        gate?.holdFromUs = if (outroAt != null && s.hasNext && !outroDismissed) until * 1000 else C.TIME_UNSET
        cached?.let { PlaybackCache.prefetch(engine, it, until) }
        if (s.hasNext) {
            val nextKey = NextEpisode.key(s.site.key, s.movie.id, s.lineIndex, s.index + 1)
            // Preparing starts when no more than 3 minutes remain before the outro (or the end),
            // the buffer reaches within 1 s of until, nextUp allows it and this key has not been
            // attempted.
            if (nextUp.attempted != nextKey && (outroAt ?: dur) - pos <= 180_000 &&
                engine.bufferedPosition >= until - 1000 && nextUp.allowed()
            ) {
                prepareNext(s, nextKey)
            }
        }
    }

    /**
     * Records the episode as finished. With a next episode, the entry points at that episode from
     * position 0 with no duration. On the last episode, it keeps the current position and
     * duration. The finished set holds only the current index.
     */
    private fun markFinished() {
        val current = session ?: return
        val engine = player ?: return
        val duration = engine.duration.takeIf { it > 0 } ?: 0L
        val index = if (current.hasNext) current.index + 1 else current.index
        store.record(
            entryFor(
                current, index,
                if (current.hasNext) 0L else engine.currentPosition,
                if (!current.hasNext) duration else 0L,
                setOf(current.index),
            )
        )
    }

    /**
     * Builds a WatchEntry for episode index of the session's line; index must lie within the
     * line's episodes. The description is collapsed to single spaces and cut to 160 characters.
     */
    private fun entryFor(s: PlaySession, index: Int, pos: Long, dur: Long, finished: Set<Int>) = WatchEntry(
        s.site.key,
        s.site.name,
        s.movie.id,
        s.movie.name,
        s.movie.poster,
        s.movie.backdrop,
        s.line.name,
        s.lineIndex,
        index,
        s.line.episodes[index].title,
        s.line.episodes.size,
        pos,
        dur,
        System.currentTimeMillis(),
        finished,
        s.movie.description.trim().replace(Regex("\\s+"), " ").take(160),
    )

    /**
     * Records nothing without a session and player, after an error, or before the first frame, so
     * a failed or still-loading attempt never overwrites a saved position. Near the end it marks
     * the episode finished instead.
     */
    fun saveProgress() {
        val current = session ?: return
        val engine = player ?: return
        if (issue != null || !firstFrame) return
        val position = engine.currentPosition
        val duration = engine.duration.takeIf { it > 0 } ?: 0L
        // The end zone is the larger of outroMs and 20 s. With outroMs 60,000 and duration
        // 1,500,000, position 1,440,000 already counts as finished.
        if (duration > 0 && position >= duration - maxOf(rule.outroMs, 20_000L)) {
            markFinished()
            return
        }
        store.record(entryFor(current, current.index, position, duration, emptySet()))
    }

    /**
     * Replaces any running engine with a new one for uri. teardown runs first; then source, kind
     * and started are set, so retry, failed and the deadline refer to this attempt. Shares bring
     * their own data source, files read through ContentDataSource, and everything else goes
     * through a new RemoteMedia, cache-wrapped when possible. Security and argument errors while
     * building become ACCESS and FORMAT issues.
     */
    private fun start(uri: Uri, type: InputKind, at: Long = 0L, headers: Map<String, String> = emptyMap(), share: ShareMedia? = null) {
        teardown()
        // Whatever opened before, a start ends its resolving.
        resolving_ = false
        resumeAt = at
        // Marks this attempt as waiting for a first frame.
        started = SystemClock.elapsedRealtime()
        source = uri
        kind = type
        diagnostics.start(type)
        try {
            val dataSource = share?.factory
                ?: if (type == InputKind.FILE_MP4) DataSource.Factory {
                ContentDataSource(getApplication())
            } else network(uri.toString(), headers).also { network = it }.let { media ->
                PlaybackCache.wrap(getApplication(), media.factory).also { cached = it } ?: media.factory
            }
            val metadata = MediaMetadata.Builder().apply {
                session?.let { current ->
                    val episodeName = current.episode.title.takeIf { current.line.episodes.size > 1 }
                    setTitle(current.movie.name)
                    setArtist(listOfNotNull(episodeName, current.site.name).joinToString(" · "))
                }
            }.build()
            val item = MediaItem.Builder()
                .setMediaId("foreground")
                .setUri(uri)
                .setMediaMetadata(metadata)
                .build()
            // Passes 0 as the minimum retry count, so a load error can surface as a player error
            // after the first failure rather than after the default count.
            val errorPolicy = DefaultLoadErrorHandlingPolicy(0)
            val media: MediaSource = when {
                share != null -> DefaultMediaSourceFactory(dataSource)
                    .setLoadErrorHandlingPolicy(errorPolicy)
                    // The language is the second-to-last dot-separated part of the file name.
                    .createMediaSource(item.buildUpon().setSubtitleConfigurations(share.subtitles.map {
                        // Example: movie.en.srt gives en, while a name with fewer than three
                        // dot-separated parts gets no language.
                        val language = it.first.lastPathSegment.orEmpty().split('.').takeIf { name -> name.size >= 3 }?.let { name -> name[name.size - 2] }
                        MediaItem.SubtitleConfiguration.Builder(it.first)
                            .setMimeType(it.second)
                            .setLanguage(language)
                            .build()
                    }).build())
                type == InputKind.VOD_DASH -> {
                    // A data URL that does not decode to a manifest throws
                    // IllegalArgumentException, which is caught below as FORMAT.
                    val mpd = BiliDash.fromDataUrl(uri.toString()) ?: throw IllegalArgumentException("manifest")
                    // The manifest is parsed from memory against a fixed base URI, and the item
                    // points at that same URI rather than at the data URL.
                    val manifest = DashManifestParser()
                        .parse(Uri.parse("https://www.bilibili.com/"), mpd.toByteArray().inputStream())
                    DashMediaSource.Factory(dataSource).setLoadErrorHandlingPolicy(errorPolicy)
                        .createMediaSource(manifest, MediaItem.Builder().setMediaId("foreground").setUri(Uri.parse("https://www.bilibili.com/")).build())
                }
                type == InputKind.VOD_HLS -> HlsMediaSource.Factory(dataSource)
                    .setPlaylistParserFactory(VodPlaylists())
                    .setLoadErrorHandlingPolicy(errorPolicy)
                    .createMediaSource(item)
                else -> ProgressiveMediaSource.Factory(dataSource, ExtractorsFactory {
                    val parsers: SubtitleParser.Factory = DefaultSubtitleParserFactory()
                    arrayOf<Extractor>(
                        FragmentedMp4Extractor(parsers),
                        Mp4Extractor(parsers),
                    )
                }).setLoadErrorHandlingPolicy(errorPolicy).createMediaSource(item)
            }
            // Each engine gets its own gate, kept so that readAhead can set its hold point.
            val gate = PlayerTuning.gate().also { this.gate = it }
            val engine = PlayerTuning.engine(getApplication(), gate)
            // New stats for each engine, so numbers from the previous one do not carry over.
            stats = PlaybackStats().also { engine.addAnalyticsListener(it) }
            player = engine
            engine.setAudioAttributes(AudioAttributes.DEFAULT, true)
            engine.setHandleAudioBecomingNoisy(true)
            // A hold that is still active carries over to the new engine.
            engine.setPlaybackSpeed(if (boosting) store.holdSpeed else speed)
            engine.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    // Events from a replaced engine, or after a failure, are ignored. A null
                    // started means this attempt has already reported its frame.
                    if (player !== engine || issue != null) return
                    val began = started ?: return
                    started = null
                    handler.removeCallbacks(deadline)
                    firstFrame = true
                    diagnostics.frame(type, SystemClock.elapsedRealtime() - began)
                }
                override fun onIsPlayingChanged(value: Boolean) {
                    if (player === engine) isPlaying = value
                }
                override fun onTracksChanged(value: Tracks) {
                    if (player !== engine) return
                    tracks = value
                    // Remembered choices are applied once, on the first track report that has
                    // groups, and then dropped.
                    val wanted = pendingTracks
                    if (wanted != null && value.groups.isNotEmpty()) {
                        pendingTracks = null
                        fun match(kind: Int, language: String?) {
                            if (language == null) return
                            // "off" is a choice, not a language nobody serves.
                            if (language == "off") {
                                selectTrack(kind, null, remember = false)
                                return
                            }
                            value.groups.firstOrNull {
                                // Only the first supported group in the stored language is chosen.
                                // If none matches, the player's default selection stays.
                                it.type == kind && it.isSupported && it.getTrackFormat(0).language == language
                            }?.let { selectTrack(kind, it, remember = false) }
                        }
                        match(C.TRACK_TYPE_TEXT, wanted.subtitle)
                        match(C.TRACK_TYPE_AUDIO, wanted.audio)
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    // Only the current engine's errors count, and classify picks the issue.
                    if (player === engine) failed(classify(error))
                }
                override fun onPlaybackStateChanged(value: Int) {
                    // At the end, the next episode opens from 0, or the last one is recorded as
                    // finished.
                    if (player !== engine || value != Player.STATE_ENDED) return
                    session?.let {
                        if (it.hasNext) next() else markFinished()
                    }
                }
            })
            if (share != null) {
                // Prefer the device language for subtitles, then Chinese in its common codes.
                val wanted = listOf(Locale.getDefault().language, "zh", "chi", "zho").distinct()
                engine.trackSelectionParameters = engine.trackSelectionParameters.buildUpon()
                    .setPreferredTextLanguages(*wanted.toTypedArray())
                    .setSelectUndeterminedTextLanguage(true)
                    .build()
            }
            PlayerTuning.applyCap(engine, prefs.videoCap)
            // Only when the preference is on when the episode opens.
            if (store.backgroundPlay) MediaControl.attach(getApplication(), engine)
            engine.setMediaSource(media)
            // Seeking before prepare makes the first load begin at the resume position.
            if (at > 0) engine.seekTo(at)
            engine.prepare()
            engine.playWhenReady = true
            // The first frame must show within 30 s, or deadline reports TIMEOUT.
            handler.postDelayed(deadline, 30_000L)
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, 500L)
        } catch (_: SecurityException) {
            failed(Issue.ACCESS)
        } catch (_: IllegalArgumentException) {
            failed(Issue.FORMAT)
        }
    }

    /**
     * Walks at most 16 links of the cause chain and stops at the first cause that maps to an
     * issue. 401 and 403 responses mean ACCESS, while other HTTP codes go on down the chain.
     * Without a match, the error-code range decides: 3000 to 4999 are parsing and decoding errors,
     * the 6000s are DRM, and the 2000s are I/O, which become FILE for a local file.
     */
    private fun classify(error: PlaybackException): Issue {
        // take(16) also ends a cause chain that loops back on itself.
        fun inChain(predicate: (Throwable) -> Issue?): Issue? =
            generateSequence(error as Throwable?) { it.cause }.take(16).firstNotNullOfOrNull(predicate)
        inChain { cause ->
            when (cause) {
                is PolicyDenied, is SSLException -> Issue.POLICY
                is NotVod -> Issue.LIVE
                is ProtectedMedia -> Issue.PROTECTED
                is ManifestLimit -> Issue.FORMAT
                is SocketTimeoutException -> Issue.TIMEOUT
                is HttpDataSource.InvalidResponseCodeException -> if (cause.responseCode in listOf(401, 403)) Issue.ACCESS else null
                is SecurityException -> Issue.ACCESS
                else -> null
            }
        }?.let { return it }
        return when (error.errorCode) {
            in 3000..4999 -> Issue.FORMAT
            in 6000..6999 -> Issue.PROTECTED
            in 2000..2999 -> if (kind == InputKind.FILE_MP4) Issue.FILE else Issue.NETWORK
            else -> Issue.OTHER
        }
    }

    /**
     * Records only the first issue of an attempt, and nothing when no kind is set, such as after
     * teardown. It reports whether the failure came before the first frame, cancels the deadline
     * and stops the player without releasing it.
     */
    private fun failed(reason: Issue) {
        val current = kind ?: return
        if (issue != null) return
        issue = reason
        diagnostics.fail(current, reason, started != null)
        started = null
        handler.removeCallbacks(deadline)
        player?.stop()
    }

    fun background() {
        // A stream that never got its first frame has nothing worth keeping in memory.
        if (started != null) {
            // An attempt still waiting for its first frame is abandoned entirely through leave.
            leave()
            return
        }
        saveProgress()
        // Keeps playing only when background play is on and the media controls hold this player.
        if (store.backgroundPlay && MediaControl.player === player && player?.isPlaying == true) return
        player?.pause()
    }

    /**
     * Ends everything for the open episode: cancels resolving, saves progress, releases the
     * engine, cancels and closes the next-episode prefetch and clears the cache. saveProgress must
     * run before teardown and before session is cleared, since it needs both the player and the
     * session.
     */
    fun leave() {
        resolveJob?.cancel()
        resolveJob = null
        resolving_ = false
        saveProgress()
        teardown()
        nextUp.cancel()
        nextNetwork?.close()
        nextNetwork = null
        PlaybackCache.clear()
        session = null
        upNextAt = null
        notice = null
        boosting = false
    }

    /**
     * Releases the current engine and resets per-attempt state, but keeps session, notice and
     * upNextAt, which play and start rely on. An attempt still waiting for its first frame is
     * reported as cancelled.
     */
    private fun teardown() {
        handler.removeCallbacks(deadline)
        handler.removeCallbacks(tick)
        if (started != null && kind != null) diagnostics.cancel(kind!!)
        started = null
        val playing = player
        // player is cleared before release, so listener callbacks during release see a different
        // player and return.
        player = null
        isPlaying = false
        tracks = Tracks.EMPTY
        // Detached before the engine is released.
        MediaControl.detach()
        PlaybackCache.stopPrefetch()
        playing?.release()
        network?.close()
        network = null
        cached = null
        gate = null
        source = null
        kind = null
        firstFrame = false
        // Clearing issue lets failed record the next attempt.
        issue = null
    }

    override fun onCleared() {
        // Runs leave so that the engine, prefetch and cache are freed together with the ViewModel.
        leave()
        super.onCleared()
    }

    fun openSample(hls: Boolean) {}

    companion object {
        /**
         * Length of the up-next countdown in ms, added to elapsedRealtime in step.
         */
        const val UP_NEXT_MS = 10_000L
    }
}
