/*
 * Draws the full-screen player over the model's ExoPlayer. It shows the video surface sized by the
 * resize mode, subtitles built from the player's cues, touch and key gestures, a timed controls
 * overlay, notices, the error card, the up-next card and side panels. A 250 ms loop copies
 * position, duration and the clock into Compose state. The controls stay up while fewer than four
 * seconds have passed since the poke timestamp, or while paused or failing. Taps, handled keys,
 * toggles and seek-bar commits write that timestamp, so they share one hide timer. Seeks go
 * through PlayerTuning.seek and write the position state at once, so the bar moves before the next
 * poll.
 */
package dev.melvito.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlinx.coroutines.delay

/** Controls hide this long after the last touch while playing. */
private const val CONTROLS_MS = 4_000L
/**
 * Distance for double taps, media fast-forward and rewind, and the D-pad when the controls are
 * hidden.
 */
private const val JUMP_MS = 10_000L
/**
 * Choices in the speed panel; 1f is labelled as normal speed.
 */
private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/** Play or pause, and keep the controls up a while longer. */
internal fun togglePlayback(engine: ExoPlayer, poke: MutableLongState) {
    // Decides on playWhenReady rather than on frames moving, so a buffering player counts as
    // playing and gets paused.
    if (engine.playWhenReady) engine.pause()
    else {
        // An ended player is rewound to 0 first, so play starts the item over instead of staying
        // at its end.
        if (engine.playbackState == Player.STATE_ENDED) engine.seekTo(0)
        engine.play()
    }
    // Restarts the hide timer so the controls stay up another four seconds.
    poke.longValue = SystemClock.elapsedRealtime()
}

/** The drag's seek: to the nearest sync sample, shown at once on the bar. */
internal fun seekCoarse(engine: ExoPlayer, pos: MutableLongState, target: Long) {
    // The true flag asks for the coarse seek. The bar takes the target at once instead of waiting
    // for the next poll.
    PlayerTuning.seek(engine, target, true)
    pos.longValue = target
}

/** Skips [JUMP_MS] back or forward and shows it. */
private fun jump(engine: ExoPlayer, forward: Boolean, pos: MutableLongState, gesture: MutableState<Gesture?>) {
    // An unknown or zero duration puts no upper limit on a forward jump.
    val end = engine.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
    // Example: at 5 s a back jump gives -5 s, clamped to 0; at 95 s of 100 s a forward jump clamps
    // to 100 s.
    val target = (engine.currentPosition + if (forward) JUMP_MS else -JUMP_MS).coerceIn(0L, end)
    // Exact seek, unlike the coarse one used while dragging.
    PlayerTuning.seek(engine, target, false)
    pos.longValue = target
    // The badge shows 10 seconds in the jump's direction and is cleared 700 ms later by the
    // gesture effect.
    gesture.value = Gesture.Jump(forward, (JUMP_MS / 1000).toInt(), target)
}

/**
 * Unwraps ContextWrapper layers until an Activity is found, and gives null when the chain ends
 * without one.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * An exhaustive when over the enum, so a new Issue does not compile until it has a message.
 */
private fun issueText(issue: Issue): Int = when (issue) {
    Issue.NETWORK -> R.string.err_network
    Issue.POLICY -> R.string.err_policy
    Issue.ACCESS -> R.string.err_access
    Issue.LIVE -> R.string.err_live
    Issue.PROTECTED -> R.string.err_drm
    Issue.FORMAT -> R.string.err_format
    Issue.FILE -> R.string.err_file
    Issue.TIMEOUT -> R.string.err_timeout
    Issue.OTHER -> R.string.err_other
    Issue.UNRESOLVED -> R.string.err_unresolved
}

/**
 * Modes 4 and 3 have their own labels; 0 and any other value read as fit, matching the frame
 * sizing in Playback.
 */
private fun resizeText(mode: Int): Int = when (mode) {
    4 -> R.string.aspect_zoom
    3 -> R.string.aspect_fill
    else -> R.string.aspect_fit
}

/** The player: video, gestures, controls, notices and the side panels. */
@Composable
fun Playback(model: PlaybackModel, catalog: CatalogModel) {
    val context = LocalContext.current
    // Null when the context chain holds no Activity; the picture-in-picture button is then hidden.
    val activity = remember(context) { context.activity() }
    val engine = model.player
    val session = model.session
    val audio = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Only the lock survives recreation. Position, panel and the hide timer start fresh.
    val locked = rememberSaveable { mutableStateOf(false) }
    val dur = remember { mutableLongStateOf(0L) }
    val pos = remember { mutableLongStateOf(0L) }
    val gesture = remember { mutableStateOf<Gesture?>(null) }
    // Starts at the current time, so the controls show when the player opens.
    val poke = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // True while the seek bar is dragged; the poll then leaves pos alone so it does not overwrite
    // the scrub.
    val dragging = remember { mutableStateOf(false) }
    var panel by remember { mutableStateOf(Panel.NONE) }
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    var cues by remember { mutableStateOf("") }
    // 16:9 until the player reports a real video size.
    var aspect by remember { mutableFloatStateOf(16f / 9f) }
    var buffering by remember { mutableStateOf(false) }
    // 48dp turned into pixels for the drag gesture, once per density.
    val edge = with(LocalDensity.current) { 48.dp.toPx() }
    LaunchedEffect(engine) {
        // now still ticks while dragging, so the hide timer and the up-next countdown keep moving.
        // Duration is stored as 0 while ExoPlayer reports it unknown, which is a negative value.
        while (true) {
            if (engine != null && !dragging.value) {
                pos.longValue = engine.currentPosition
                dur.longValue = engine.duration.takeIf { it > 0 } ?: 0L
            }
            now = SystemClock.elapsedRealtime()
            delay(250)
        }
    }
    DisposableEffect(engine) {
        val listener = object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                // Cues without text, such as bitmap subtitles, are dropped; several cues are
                // joined one per line.
                cues = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n")
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Display aspect includes non-square pixels: 720×576 with a pixel ratio of
                    // 16/15 gives 768 / 576 ≈ 1.33. Zero sizes leave the last aspect in place.
                    aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                }
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The spinner below reads this; every other state clears it.
                buffering = playbackState == Player.STATE_BUFFERING
            }
        }
        engine?.addListener(listener)
        // Clearing the cues stops the last subtitle from staying on screen after the engine
        // changes or the player leaves.
        onDispose {
            engine?.removeListener(listener)
            cues = ""
        }
    }
    DisposableEffect(activity) { BrightnessResetOnDispose(activity) }
    // The handler reads model.player at call time rather than the captured engine, and is stored
    // on the model.
    DisposableEffect(model, engine) {
        val onKey: (KeyEvent) -> Boolean = onKey@{ e ->
            val player = model.player ?: return@onKey false
            // Only key-down counts. With a panel open or the screen locked every key falls through
            // unhandled, so focus can move in the panel.
            if (e.action != KeyEvent.ACTION_DOWN || panel != Panel.NONE || locked.value) return@onKey false
            // Uses the same four-second rule as the overlay, but only while playing; a paused
            // player always counts as showing controls.
            val hidden = SystemClock.elapsedRealtime() - poke.longValue > CONTROLS_MS && player.playWhenReady
            when (e.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE -> togglePlayback(player, poke)
                KeyEvent.KEYCODE_MEDIA_NEXT -> model.next()
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> model.previous()
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> jump(player, true, pos, gesture)
                KeyEvent.KEYCODE_MEDIA_REWIND -> jump(player, false, pos, gesture)
                // With the controls hidden, the D-pad acts on playback; otherwise it moves focus.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                    if (hidden) togglePlayback(player, poke) else return@onKey false
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT ->
                    if (hidden) jump(player, e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT, pos, gesture) else return@onKey false
                else -> {
                    // Other keys, such as D-pad up and down, wake the controls but are not
                    // consumed, so focus can still move.
                    poke.longValue = SystemClock.elapsedRealtime()
                    return@onKey false
                }
            }
            // Reached only by keys acted on, which are consumed.
            true
        }
        model.keys = onKey
        ModelKeysResetOnDispose(model, onKey)
    }
    BackHandler {
        when {
            // Back closes an open panel first; when locked it only brings up the unlock button;
            // only then does it leave the player.
            panel != Panel.NONE -> panel = Panel.NONE
            locked.value -> poke.longValue = SystemClock.elapsedRealtime()
            else -> model.leave()
        }
    }
    // Jumps and toggles flash briefly; drags clear their own gesture on release.
    val shownGesture = gesture.value
    // Keyed on the gesture, so a new jump restarts the 700 ms timer. Seek and level badges stay
    // until the drag code clears them.
    LaunchedEffect(shownGesture) {
        if (shownGesture is Gesture.Jump || shownGesture is Gesture.Toggle) {
            delay(700)
            gesture.value = null
        }
    }
    val notice = model.notice
    // A notice goes after 5 s unless replaced; a new notice restarts the wait.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(5_000)
            model.dismissNotice()
        }
    }
    // Playing needs both the request to play and the model's own playing flag.
    val playing = engine?.playWhenReady == true && model.isPlaying
    // Example: poke at t while playing hides the controls at t + 4000 ms. A pause or an issue
    // keeps them up, while picture-in-picture or an open panel keeps them hidden.
    val controls = !model.pip && panel == Panel.NONE &&
        (now - poke.longValue < CONTROLS_MS || !playing || model.issue != null)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Ratio of the space available for video; dividing Dp by Dp gives a plain Float.
            val box = maxWidth / maxHeight
            // 0 fits the frame, 4 zooms it to cover the screen, 3 stretches it.
            val frame = when (model.resize) {
                3 -> Modifier.fillMaxSize()
                // Zoom covers the screen and crops the rest: a 1.78 video in a square 400dp box
                // becomes about 711 by 400dp. requiredSize ignores the box, and the box's centre
                // alignment crops both sides equally.
                4 -> if (aspect > box) Modifier.requiredSize(maxHeight * aspect, maxHeight)
                else Modifier.requiredSize(maxWidth, maxWidth / aspect)
                else -> Modifier.aspectRatio(aspect)
            }
            // update attaches the surface to whatever player the model holds when the view
            // updates.
            AndroidView({ SurfaceView(it) }, frame, update = { view -> model.player?.setVideoSurfaceView(view) })
        }
        // Subtitles sit over the video and under the gesture layer and the controls.
        if (cues.isNotEmpty()) Subtitles(cues, model.store, Modifier.align(Alignment.BottomCenter))
        // Taps show or hide the controls, double taps jump, a long press plays faster.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(engine) {
                    // Drags and taps live in separate pointer handlers; both restart when the
                    // engine changes.
                    awaitEachGesture(playbackDragGesture(engine, edge, audio, activity, model, locked, dur, gesture, pos))
                }
                .pointerInput(engine) {
                    detectTapGestures(
                        onTap = {
                            val at = SystemClock.elapsedRealtime()
                            poke.longValue = if (!locked.value && at - poke.longValue < CONTROLS_MS) 0L else at
                        },
                        onDoubleTap = { off ->
                            if (engine != null && !locked.value) jump(engine, off.x > size.width / 2, pos, gesture)
                        },
                        onLongPress = { if (!locked.value) model.boost(true) },
                        onPress = PressBoostGesture(model),
                    )
                },
        )
        // Shown while resolving, or with no issue while buffering or while a player has not drawn
        // its first frame. && binds before ||, so resolving alone is enough.
        if (model.resolving || model.issue == null && (buffering || engine != null && !model.firstFrame)) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = ember)
        }
        GestureBadge(shownGesture, Modifier.align(Alignment.Center))
        if (model.boosting) {
            // The badge shows the hold speed from the store next to the boosting label.
            Badge("${stringResource(R.string.boosting)} ${model.store.holdSpeed}×", Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        }
        if (model.prefs.stats && engine != null) {
            // Pushed 56dp lower while the controls show, so it clears their top bar.
            StatsOverlay(engine, model.stats, Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(16.dp).padding(top = if (controls) 56.dp else 0.dp))
        }
        if (notice != null && !model.pip) NoticeCard(notice, model, Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 16.dp))
        // While locked, the unlock button appears only within four seconds of a tap or back press.
        if (locked.value && !model.pip && now - poke.longValue < CONTROLS_MS) {
            IconButton({ locked.value = false; poke.longValue = SystemClock.elapsedRealtime() }, Modifier.align(Alignment.CenterStart).padding(24.dp)) {
                Icon(Icons.Default.Lock, stringResource(R.string.unlock), tint = paper)
            }
        }
        // Without a player only a close button is offered, so the user can still leave.
        if (controls && !locked.value && engine != null) {
            Controls(model, engine, session, activity, locked, dur.longValue, pos, dragging, poke) { panel = it }
        } else if (controls && !locked.value) {
            IconButton(model::leave, Modifier.safeDrawingPadding().padding(8.dp)) { closeIcon() }
        }
        model.issue?.let { issue ->
            Column(
                Modifier.align(Alignment.Center).padding(24.dp).clip(RoundedCornerShape(16.dp)).background(raised).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(issueText(issue)), color = paper, style = Type.body, textAlign = TextAlign.Center)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PrimaryButton(stringResource(R.string.retry), model::retry, vector = null)
                    // Switching sources needs a session to know which episode to look for.
                    if (session != null) GhostButton(stringResource(R.string.switch_source), { panel = Panel.SOURCES })
                }
            }
        }
        val upNext = model.upNextAt
        if (upNext != null && session != null && !model.pip) {
            Column(
                Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(24.dp).width(280.dp)
                    .clip(RoundedCornerShape(14.dp)).background(raised.copy(alpha = 0.94f)).padding(14.dp),
            ) {
                // The countdown rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2 s. Past the
                // deadline it shows 0 rather than a negative number.
                Text(stringResource(R.string.up_next_in, ((upNext - now + 999) / 1000).coerceAtLeast(0).toInt()), color = muted, style = Type.caption)
                // The next episode on the same line; the title row is absent on the last episode.
                session.line.episodes.getOrNull(session.index + 1)?.let {
                    Text(it.title, color = paper, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Row {
                    TextButton(model::cancelUpNext) { keepWatchingLabel() }
                    TextButton(model::next) { Text(stringResource(R.string.play_now), color = ember) }
                }
            }
        }
        if (panel != Panel.NONE) {
            // The panel gets the position and duration at this moment, which the skip marks use.
            SidePanel(panel, model, catalog, pos.longValue, dur.longValue, { panel = it }, Modifier.align(Alignment.CenterEnd)) { panel = Panel.NONE }
        }
    }
}

/** The top bar, the transport buttons and the seek bar. */
@Composable
private fun Controls(
    model: PlaybackModel, engine: ExoPlayer, session: PlaySession?, activity: Activity?, locked: MutableState<Boolean>,
    dur: Long, pos: MutableLongState, dragging: MutableState<Boolean>, poke: MutableLongState, open: (Panel) -> Unit,
) {
    // Dims the video by 35% behind every control.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(model::leave) { closeIcon() }
            Column(Modifier.weight(1f)) {
                Text(session?.movie?.name.orEmpty(), color = paper, style = Type.section, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The episode line appears only when the line has more than one episode.
                if (session != null && session.line.episodes.size > 1) {
                    Text(meta(session.episode.title, session.site.name), color = muted, style = Type.caption, maxLines = 1)
                }
            }
            // The picture-in-picture button needs an activity and device support.
            if (activity != null && Pip.supported(activity)) {
                IconButton({ Pip.enter(activity, model) }) { Icon(Icons.Default.PictureInPicture, stringResource(R.string.pip), tint = paper) }
            }
            // Locking hides these controls at once, since Playback draws them only while unlocked.
            IconButton({ locked.value = true }) { Icon(Icons.Default.LockOpen, stringResource(R.string.lock), tint = paper) }
            IconButton({ open(Panel.MORE) }) { Icon(Icons.Default.MoreVert, stringResource(R.string.player_more), tint = paper) }
        }
        Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically) {
            if (session?.hasPrevious == true) IconButton(model::previous) {
                Icon(Icons.Default.SkipPrevious, stringResource(R.string.previous_episode), Modifier.size(36.dp), paper)
            }
            IconButton(PlaybackToggleAction(engine, poke), Modifier.size(72.dp)) {
                // The icon follows playWhenReady, so a buffering player already shows pause.
                val on = engine.playWhenReady
                Icon(if (on) Icons.Default.Pause else Icons.Default.PlayArrow, stringResource(if (on) R.string.pause else R.string.play), Modifier.size(56.dp), paper)
            }
            if (session?.hasNext == true) IconButton(model::next) {
                Icon(Icons.Default.SkipNext, stringResource(R.string.next_episode), Modifier.size(36.dp), paper)
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            SeekBar(engine, dur, pos, dragging, poke)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (session != null && session.line.episodes.size > 1) PanelButton(R.string.episodes) { open(Panel.EPISODES) }
                PanelButton(R.string.speed) { open(Panel.SPEED) }
                if (session != null) PanelButton(R.string.sources_section) { open(Panel.SOURCES) }
                PanelButton(R.string.subtitles) { open(Panel.SUBTITLES) }
                // Cycles fit, fill and zoom; the label names the current mode.
                PanelButton(resizeText(model.resize)) { model.cycleResize() }
            }
        }
    }
}

@Composable
private fun PanelButton(label: Int, onClick: () -> Unit) {
    TextButton(onClick) { Text(stringResource(label), color = paper, style = Type.label) }
}

/** Position, a bar to tap or drag, and the duration. */
@Composable
private fun SeekBar(engine: ExoPlayer, dur: Long, pos: MutableLongState, dragging: MutableState<Boolean>, poke: MutableLongState) {
    // Passed to the drag handler, which keeps it across restarts of its pointer input.
    val dragX = remember { mutableStateOf(0f) }
    var scrub by remember { mutableLongStateOf(0L) }
    // Exact seek, bar update and a poke, shared by taps and the end of a drag.
    val commit: (Long) -> Unit = {
        PlayerTuning.seek(engine, it, false)
        pos.longValue = it
        poke.longValue = SystemClock.elapsedRealtime()
    }
    // While dragging the label and bar follow the scrub, not the polled position.
    val at = if (dragging.value) scrub else pos.longValue
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(clock(at), color = paper, style = Type.caption)
        Box(
            Modifier.weight(1f).height(36.dp).padding(horizontal = 12.dp)
                .pointerInput(dur, SeekBarTapHandler(dur, commit))
                // Restarted now and then so a cancelled drag returns to a recent position.
                .pointerInput(dur, pos.longValue / 5_000) {
                    // pos / 5000 changes each 5 s of playback: at 12.3 s the bucket is 2, and the
                    // handler restarts at 15 s with a new start position. Each scrub also pokes,
                    // so the controls stay up during a long drag.
                    seekBarDrag(dur, { scrub = it; poke.longValue = SystemClock.elapsedRealtime() }, dragging, dragX, commit, pos.longValue)
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Shows an empty bar while the duration is unknown, avoiding a division by zero.
            ProgressLine(if (dur > 0) at.toFloat() / dur else 0f, Modifier.fillMaxWidth())
        }
        Text(clock(dur), color = muted, style = Type.caption)
    }
}

/** What a gesture is doing, in the middle of the screen. */
@Composable
private fun GestureBadge(gesture: Gesture?, modifier: Modifier) {
    // Nothing is drawn without a gesture. The level case draws its own pill with an icon and
    // returns early, and the other kinds fall through to Badge. For a seek the sign is added
    // separately and clock gets the absolute delta.
    val text = when (gesture) {
        null -> return
        is Gesture.Seek -> "${clock(gesture.target)}  (${if (gesture.delta >= 0) "+" else "-"}${clock(kotlin.math.abs(gesture.delta))})"
        is Gesture.Level -> {
            Row(
                modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (gesture.volume) Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.BrightnessMedium, null, Modifier.size(20.dp), paper)
                Spacer(Modifier.width(8.dp))
                // A value of 0.456 shows 45%, since toInt truncates.
                Text("${(gesture.value * 100).toInt()}%", color = paper, style = Type.label)
            }
            return
        }
        is Gesture.Jump -> (if (gesture.forward) "+" else "-") + stringResource(R.string.seconds, gesture.seconds)
        is Gesture.Toggle -> stringResource(if (gesture.playing) R.string.play else R.string.pause)
    }
    Badge(text, modifier)
}

@Composable
private fun Badge(text: String, modifier: Modifier) {
    Text(
        text, modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 16.dp, vertical = 8.dp),
        color = paper, style = Type.label,
    )
}

/** A notice with its action: undo an intro skip, or start a resumed episode over. */
@Composable
private fun NoticeCard(notice: Notice, model: PlaybackModel, modifier: Modifier) {
    val text = when (notice.kind) {
        NoticeKind.INTRO_SKIPPED -> stringResource(R.string.intro_skipped)
        NoticeKind.RESUMED -> stringResource(R.string.resumed_at, clock(notice.ms))
        // Reads the model's current speed when drawn rather than a value stored in the notice.
        NoticeKind.SPEED -> "${stringResource(R.string.speed)} ${model.speed}×"
        NoticeKind.SWITCHED -> stringResource(R.string.switched_to, notice.label)
        NoticeKind.AUTO_SWITCHED -> stringResource(R.string.auto_switched, notice.label)
    }
    Row(
        modifier.clip(RoundedCornerShape(50)).background(raised.copy(alpha = 0.94f)).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.padding(vertical = 10.dp), color = paper, style = Type.label)
        when (notice.kind) {
            NoticeKind.INTRO_SKIPPED -> TextButton(model::undoIntroSkip) { Text(stringResource(R.string.undo), color = ember) }
            // Seeks to 0 and dismisses, so the offer does not linger after use. Other kinds get a
            // spacer, evening out the 4dp end padding.
            NoticeKind.RESUMED -> TextButton({ model.player?.seekTo(0); model.dismissNotice() }) { Text(stringResource(R.string.from_start), color = ember) }
            else -> Spacer(Modifier.width(12.dp))
        }
    }
}

/** The current cues in the chosen size, look and height. */
@Composable
private fun Subtitles(text: String, store: WatchStore, modifier: Modifier) {
    // Base size of 18sp scaled by the stored factor, white and centred.
    val base = TextStyle(fontSize = 18.sp * store.subSize, textAlign = TextAlign.Center, color = Color.White)
    // The stored height is clamped to 0–2, so a value out of range picks 24dp or 140dp rather than
    // failing.
    val lift = listOf(24.dp, 72.dp, 140.dp)[store.subLift.coerceIn(0, 2)]
    Box(modifier.padding(start = 32.dp, end = 32.dp, bottom = lift)) {
        when (store.subStyle) {
            // Outline: a stroked copy under the fill.
            0 -> {
                // Box stacks its children, so the 4px black stroke is drawn first and the white
                // fill lands on top of it.
                Text(text, style = base.copy(color = Color.Black, drawStyle = Stroke(width = 4f)))
                Text(text, style = base)
            }
            // Style 1 uses a drop shadow; any other value draws the text on a 70% black box.
            1 -> Text(text, style = base.copy(shadow = Shadow(Color.Black, Offset(2f, 2f), 6f)))
            else -> Text(text, Modifier.background(Color.Black.copy(alpha = 0.7f)).padding(horizontal = 6.dp, vertical = 2.dp), style = base)
        }
    }
}

/** A side panel over the right of the video. */
@Composable
private fun SidePanel(
    panel: Panel, model: PlaybackModel, catalog: CatalogModel, pos: Long, dur: Long, open: (Panel) -> Unit,
    modifier: Modifier, close: () -> Unit,
) {
    // MORE, and any panel not listed, shows the generic more title.
    val title = when (panel) {
        Panel.EPISODES -> R.string.episodes
        Panel.SPEED -> R.string.speed
        Panel.SKIP -> R.string.skip_marks
        Panel.SOURCES -> R.string.switch_source
        Panel.SUBTITLES -> R.string.subtitles
        Panel.AUDIO -> R.string.audio_track
        Panel.SUB_STYLE -> R.string.sub_look
        Panel.QUALITY -> R.string.quality
        else -> R.string.player_more
    }
    Column(
        modifier.fillMaxHeight().width(340.dp).background(raised.copy(alpha = 0.96f)).safeDrawingPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(title), Modifier.weight(1f), color = paper, style = Type.section)
            IconButton(close) { closeIcon() }
        }
        val session = model.session
        when (panel) {
            Panel.EPISODES -> if (session != null) {
                val eps = session.line.episodes
                // Opens scrolled to the current episode.
                LazyColumn(state = rememberLazyListState(session.index), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(eps.size, key = SidePanelItemKey({ i, _ -> i }, eps), contentType = SidePanelItemContentType(eps)) {
                        SidePanelItem(it, eps, session, model, close)
                    }
                }
            }
            Panel.SOURCES -> if (session != null) Sources(model, catalog, session, close)
            Panel.SPEED -> LazyColumn {
                for (s in SPEEDS) item {
                    // Exact float compare against the list values marks the current speed; picking
                    // one applies it and closes the panel.
                    Choice(if (s == 1f) stringResource(R.string.normal_speed) else "${s}×", model.speed == s) { model.changeSpeed(s); close() }
                }
            }
            Panel.SKIP -> Skip(model, pos, dur)
            // Audio and subtitles share one list and differ only in the track type.
            Panel.SUBTITLES, Panel.AUDIO -> Tracks(model, if (panel == Panel.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT, open, close)
            Panel.SUB_STYLE -> SubStyle(model.store)
            Panel.QUALITY -> QualityChoices(model, PlayerTuning.heights(model.tracks), close)
            else -> LazyColumn {
                item { Choice(stringResource(R.string.subtitles), false) { open(Panel.SUBTITLES) } }
                item { Choice(stringResource(R.string.audio_track), false) { open(Panel.AUDIO) } }
                item { Choice(stringResource(R.string.quality), false) { open(Panel.QUALITY) } }
                item { Choice(stringResource(R.string.speed), false) { open(Panel.SPEED) } }
                if (session != null) item { Choice(stringResource(R.string.skip_marks), model.rule.active) { open(Panel.SKIP) } }
                item { Choice("${stringResource(R.string.aspect)}: ${stringResource(resizeText(model.resize))}", false, model::cycleResize) }
                item { Choice(stringResource(R.string.stats), model.prefs.stats) { model.prefs.updateStats(!model.prefs.stats) } }
            }
        }
    }
}

/** A row to pick; the selected one is marked. */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).heightIn(min = 48.dp).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = if (selected) ember else paper, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (selected) Icon(Icons.Default.Check, null, tint = ember)
    }
}

/** The same episode elsewhere: other lines of this title and other sites. */
@Composable
private fun Sources(model: PlaybackModel, catalog: CatalogModel, session: PlaySession, close: () -> Unit) {
    // Keyed on the session, so a new episode starts a new search when the panel opens.
    LaunchedEffect(session) { catalog.findSources(session.site, session.movie, session.lineIndex, session.index) }
    val search = catalog.sources
    val found = search?.found.orEmpty()
    val failed = remember { mutableStateOf<String?>(null) }
    val row = SourceListItem(found, session, model, close, failed)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // failed is handed to each row; once it holds a value a label shows above the list.
        if (failed.value != null) invalidLabel()
        items(found.size, key = SourceListItemKey({ i, _ -> i }, found), contentType = SourceListContentType(found)) { row(this, it) }
        when {
            // The searching text wins while anything is pending; the none label shows only when
            // the search is done and found nothing.
            search?.pending?.isNotEmpty() == true -> item {
                Text(stringResource(R.string.source_searching), Modifier.padding(14.dp), color = muted, style = Type.body)
            }
            found.isEmpty() -> sourceNoneLabel()
        }
    }
}

/** Intro and outro lengths for the show, set from the current position. */
@Composable
private fun Skip(model: PlaybackModel, pos: Long, dur: Long) {
    val rule = model.rule
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The intro length is the current position, and off writes 0.
        Mark(R.string.intro, rule.introMs, { model.updateRule(rule.copy(introMs = pos)) }) { model.updateRule(rule.copy(introMs = 0)) }
        // The outro length is measured back from the end: at 23.5 min of a 25 min episode it is
        // 1.5 min. Nothing is stored when the position is at or past the duration, which includes
        // an unknown duration of 0.
        Mark(R.string.outro, rule.outroMs, { if (dur > pos) model.updateRule(rule.copy(outroMs = dur - pos)) }) { model.updateRule(rule.copy(outroMs = 0)) }
        Text(stringResource(R.string.skip_scope), color = faint, style = Type.caption)
    }
}

@Composable
private fun Mark(label: Int, ms: Long, use: () -> Unit, clear: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), Modifier.weight(1f), color = paper, style = Type.body)
        // A length of 0 means the mark is off, and the off button is shown only for a set mark.
        Text(if (ms > 0) clock(ms) else stringResource(R.string.off), color = muted, style = Type.caption)
        TextButton(use) { Text(stringResource(R.string.use_current), color = ember) }
        if (ms > 0) TextButton(clear) { Text(stringResource(R.string.off), color = muted) }
    }
}

/** The audio or subtitle tracks; subtitles can also be off. */
@Composable
private fun Tracks(model: PlaybackModel, type: Int, open: (Panel) -> Unit, close: () -> Unit) {
    // Only groups of the requested type that the device supports are listed.
    val groups = model.tracks.groups.filter { it.type == type && it.isSupported }
    LazyColumn {
        if (type == C.TRACK_TYPE_TEXT) item {
            // Off is marked when no listed text group is selected; choosing it passes null to
            // selectTrack.
            Choice(stringResource(R.string.off), groups.none { it.isSelected }) { model.selectTrack(type, null); close() }
        }
        items(groups.size) { i ->
            val group = groups[i]
            // The group's first format names it.
            val format = group.getTrackFormat(0)
            // The label wins, then the language's display name; a blank name becomes null.
            val name = format.label ?: format.language?.let { Locale.forLanguageTag(it).displayName }?.ifBlank { null }
            // Unnamed tracks are numbered from 1 in list order.
            Choice(name ?: stringResource(R.string.track_n, i + 1), group.isSelected) { model.selectTrack(type, group); close() }
        }
        if (type == C.TRACK_TYPE_TEXT) item { Choice(stringResource(R.string.sub_look), false) { open(Panel.SUB_STYLE) } }
    }
}

/** Subtitle size, look and height, as in the settings. */
@Composable
private fun SubStyle(store: WatchStore) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // indexOf gives -1 for a stored size missing from SUB_SIZES, and then no pill is marked.
        styleRow(R.string.sub_size, SUB_SIZE_LABELS, SUB_SIZES.indexOf(store.subSize)) {
            store.updateSubtitles(size = SUB_SIZES[it])
        }
        styleRow(R.string.sub_style, listOf(R.string.look_outline, R.string.look_shadow, R.string.look_box), store.subStyle) {
            store.updateSubtitles(style = it)
        }
        styleRow(R.string.sub_position, listOf(R.string.pos_low, R.string.pos_mid, R.string.pos_high), store.subLift) {
            store.updateSubtitles(lift = it)
        }
    }
}

/**
 * Adds a caption item and a row of pills; the pill whose index equals selected is marked and a tap
 * passes its index to pick.
 */
private fun LazyListScope.styleRow(label: Int, choices: List<Int>, selected: Int, pick: (Int) -> Unit) {
    item { Text(stringResource(label), color = muted, style = Type.label) }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            choices.forEachIndexed { i, text -> Pill(stringResource(text), i == selected, { pick(i) }) }
        }
    }
}
