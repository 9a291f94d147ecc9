/*
 * Hosts the app's Compose UI and switches between a home shell, a movie-details screen and
 * full-screen playback, chosen from whether the playback model has a kind and whether the catalog
 * has a selected movie. The two view models meet here. The playback model resolves episodes
 * through the catalog's io, and playback outcomes feed back into the catalog as per-site success
 * reports and, on failure, as searches for another source to switch to. While playing, the
 * activity hides the system bars, keeps the screen on, forces landscape on small screens and keeps
 * the picture-in-picture state current.
 */
package dev.melvito.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    internal val model: PlaybackModel by viewModels()
    internal val catalog: CatalogModel by viewModels()
    /**
     * Receives the picture-in-picture toggle action, flips play and pause on the current player if
     * there is one, then refreshes the picture-in-picture state so it matches the new playing
     * state.
     */
    private val pipToggle = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            model.player?.let { player -> if (player.isPlaying) player.pause() else player.play() }
            Pip.update(this@MainActivity, model)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val io = catalog.io
        // Captures the catalog's io in a local. It is set before setContent, so any playback
        // started from the UI can already resolve.
        model.resolver = { site, episode ->
            io.resolve(site, episode)
        }
        // Not exported, so other apps cannot deliver this action. It is unregistered in onDestroy.
        ContextCompat.registerReceiver(
            this,
            pipToggle,
            IntentFilter(Pip.ACTION_TOGGLE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        Look.load(this)
        setContent {
            MaterialTheme(colorScheme = melvitoColors()) {
                val playing = model.kind != null
                val frameWidth = model.player?.videoSize?.width
                val frameHeight = model.player?.videoSize?.height
                // Re-runs whenever playing, paused state, the auto-PiP setting or the video
                // dimensions change, so the picture-in-picture state follows each of them.
                LaunchedEffect(playing, model.isPlaying, model.store.autoPip, frameWidth, frameHeight) {
                    if (playing) Pip.update(this@MainActivity, model)
                }
                // A phone with smallestScreenWidthDp 411 counts as compact and is forced into
                // sensor landscape while playing. A tablet at 800 keeps its current orientation.
                val compact = LocalConfiguration.current.smallestScreenWidthDp < 600
                // onDispose runs before every re-run and on leaving, so keep-screen-on is cleared
                // whenever playing or compact changes. It is then re-added only if playback is
                // still active.
                DisposableEffect(playing, compact) {
                    val bars = WindowCompat.getInsetsController(window, window.decorView)
                    if (playing) {
                        bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        bars.hide(WindowInsetsCompat.Type.systemBars())
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        if (compact) {
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        }
                    } else {
                        bars.show(WindowInsetsCompat.Type.systemBars())
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                    onDispose {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
                val holder = rememberSaveableStateHolder()
                // Saved through rememberSaveable, so the tab survives configuration changes such
                // as the forced rotation above.
                var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
                val selected = catalog.selected
                // Drops the saved detail state once nothing is selected, so the next movie opened
                // starts with fresh scroll and UI state.
                LaunchedEffect(selected == null) {
                    if (selected == null) holder.removeState("detail")
                }
                val resume = catalog.pendingResume
                // Waits until the selected detail is the pending movie and has finished loading.
                // The pending resume is consumed before the error check, so a failed load discards
                // it rather than retrying. The line is matched by name, falling back to the stored
                // index. The episode is clamped, so index 7 on a line with 5 episodes plays index
                // 4.
                LaunchedEffect(selected, resume) {
                    val pending = resume ?: return@LaunchedEffect
                    val detail = selected ?: return@LaunchedEffect
                    if (detail.movie.id != pending.movieId || detail.busy) return@LaunchedEffect
                    catalog.consumeResume()
                    if (detail.error != null) return@LaunchedEffect
                    val line = detail.movie.lines.indexOfFirst { line ->
                        line.name == pending.lineName
                    }.let { found -> if (found < 0) pending.lineIndex else found }
                    detail.movie.lines.getOrNull(line)?.let { selectedLine ->
                        model.play(
                            detail.site,
                            detail.movie,
                            line,
                            pending.episodeIndex.coerceIn(0, selectedLine.episodes.lastIndex),
                        )
                    }
                }
                // Has three states: true once a first frame is shown, false on an issue, and null
                // while undecided. A first frame takes precedence over an issue.
                val outcome = when {
                    model.firstFrame -> true
                    model.issue != null -> false
                    else -> null
                }
                val session = model.session
                // A null outcome reports nothing. Otherwise the outcome is reported once for each
                // change of outcome or session.
                LaunchedEffect(outcome, session) {
                    val current = model.session ?: return@LaunchedEffect
                    outcome?.let { success -> catalog.played(current.site, success) }
                }
                val trouble = model.issue
                // On a new issue, if auto-switching is allowed, this starts a source search. It
                // then suspends until the sources hold an untried candidate or have no pending
                // searches left. The switch happens only if the issue persists and the session is
                // the same object. The effect is cancelled if the issue or session changes while
                // it waits.
                LaunchedEffect(trouble, session) {
                    val current = model.session ?: return@LaunchedEffect
                    if (trouble == null || !model.autoSwitchAllowed()) return@LaunchedEffect
                    catalog.findSources(current.site, current.movie, current.lineIndex, current.index)
                    val searched = snapshotFlow { catalog.sources }
                        .first { source ->
                            source != null && (
                                    source.found.any { item ->
                                        model.untried(item.site, item.movie, item.lineIndex)
                                    } || source.pending.isEmpty()
                                    )
                        }
                    val next = searched?.found?.firstOrNull { source ->
                        model.untried(source.site, source.movie, source.lineIndex)
                    }
                    if (next != null && model.issue != null && model.session === current) {
                        model.autoSwitch(next.site, next.movie, next.lineIndex, next.episodeIndex)
                    }
                }
                // The screens are ordered 0, 1, 2. Moving to a higher number scales in from 0.98,
                // and moving back scales in from 1.02.
                Box(Modifier.fillMaxSize().background(ink)) {
                    // 2 = playback, 1 = movie details, 0 = home shell
                    AnimatedContent(
                        targetState = when {
                            playing -> 2
                            selected != null -> 1
                            else -> 0
                        },
                        transitionSpec = {
                            fadeIn(tween(220)) +
                                    scaleIn(tween(220), initialScale = if (targetState > initialState) 0.98f else 1.02f) togetherWith
                                    fadeOut(tween(140))
                        },
                        label = "screen",
                    ) { screen ->
                        when (screen) {
                            // Re-reads the selection inside the content lambda and renders nothing
                            // when it is already null.
                            1 -> catalog.selected?.let {
                                holder.SaveableStateProvider("detail") {
                                    MovieDetails(catalog, it, model)
                                }
                            }
                            2 -> Playback(model, catalog)
                            else -> holder.SaveableStateProvider("shell") {
                                AppShell(catalog, model, tab) { tab = it }
                            }
                        }
                    }
                    // Sheets and dialogs are shown only outside playback.
                    if (!playing && catalog.importing) ImportSheet(catalog)
                    if (!playing && catalog.editor.editing != null) ConfigSheet(catalog)
                    if (!playing) JarAcceptDialog(catalog)
                    // The dialog's callback moves the shell to the MORE tab.
                    if (!playing) RequiredUpdateDialog(catalog.updater) { tab = Tab.MORE }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the plugin and resumes the updater each time the activity returns to the
        // foreground.
        catalog.refreshPlugin()
        catalog.updater.resume()
    }

    /**
     * While playing, the player's key handler sees each event first, and a true result consumes
     * it. Otherwise the default dispatch decides.
     */
    override fun dispatchKeyEvent(event: KeyEvent) =
        when {
            model.kind != null && model.keys?.invoke(event) == true -> true
            super.dispatchKeyEvent(event) -> true
            else -> false
        }

    override fun onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, so runCatching keeps
        // onDestroy from failing.
        runCatching { unregisterReceiver(pipToggle) }
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, config: Configuration) {
        super.onPictureInPictureModeChanged(inPip, config)
        // Mirrors picture-in-picture mode into the model so playback UI can react to it.
        model.pip = inPip
    }

    override fun onStop() {
        // A stop caused by a configuration change, such as the orientation change requested above,
        // does not send playback to the background.
        if (!isChangingConfigurations) model.background()
        super.onStop()
    }
}
