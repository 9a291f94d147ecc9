/*
 * Builds a pointer handler that maps one drag to seeking, screen brightness or music volume.
 * Starting values are read at touch-down, and each move is applied relative to them from the
 * summed offset while a Gesture is published for display. Seeking is committed only on release.
 */
package dev.melvito.player

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

// Touches within `edge` of the top or bottom are ignored; a drag only picks a mode
// while hold-to-boost is inactive.
internal fun playbackDragGesture(
    engine: ExoPlayer?,
    edge: Float,
    audio: AudioManager,
    activity: Activity?,
    model: PlaybackModel,
    locked: MutableState<Boolean>,
    dur: MutableLongState,
    gesture: MutableState<Gesture?>,
    pos: MutableLongState,
): suspend AwaitPointerEventScope.() -> Unit = drag@{
    val down = awaitFirstDown(requireUnconsumed = false)
    if (locked.value || engine == null) return@drag
    if (down.position.y < edge || down.position.y > size.height - edge) return@drag
    var total = Offset.Zero
    val basePos = engine.currentPosition
    // Clamped to at least 1 so the volume fraction below never divides by zero.
    val maxVol = maxOf(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 1)
    val baseVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVol
    // A negative value means the window follows the system level, which is not readable here, so
    // 0.5 is assumed.
    val baseBri =
        activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f
    var mode = 0 //0 undecided 1 seek 2 brightness 3 volume
    var seekTarget = basePos
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break
        total += change.positionChange()
        // The mode is chosen once, after moving past 1.5 times the touch slop: a mostly horizontal
        // drag seeks, otherwise the left half sets brightness and the right half sets volume.
        if (mode == 0 && !model.boosting &&
            total.getDistance() > viewConfiguration.touchSlop * 1.5f
        ) {
            mode = when {
                abs(total.x) > abs(total.y) -> 1
                down.position.x < size.width / 2 -> 2
                else -> 3
            }
        }
        if (mode != 0) {
            change.consume()
            when (mode) {
                1 -> {
                    // Full width spans the duration, capped at ten minutes, or five minutes when
                    // the duration is unknown; e.g. for a 2-hour video, a half-width drag to the
                    // right adds 5 minutes.
                    val span = (if (dur.longValue > 0) dur.longValue.coerceAtMost(600_000L) else 300_000L).toFloat()
                    seekTarget = (basePos + (total.x / size.width * span).toLong())
                        .coerceIn(0L, if (dur.longValue > 0) dur.longValue else Long.MAX_VALUE)
                    gesture.value = Gesture.Seek(seekTarget, seekTarget - basePos)
                }
                2 -> {
                    // Dragging up raises the level, 80% of the height covers the full range, and
                    // the 0.02 floor keeps the screen from going fully dark.
                    val bri = (baseBri - total.y / (size.height * 0.8f)).coerceIn(0.02f, 1f)
                    activity?.window?.let { w ->
                        w.attributes = w.attributes.also { it.screenBrightness = bri }
                    }
                    gesture.value = Gesture.Level(volume = false, value = bri)
                }
                3 -> {
                    val vol = (baseVol - total.y / (size.height * 0.8f)).coerceIn(0f, 1f)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, (vol * maxVol).toInt(), 0)
                    gesture.value = Gesture.Level(volume = true, value = vol)
                }
            }
        }
    }
    // Seeks once on release rather than on every move, and clears the overlay only if a mode was
    // chosen.
    if (mode == 1) seekCoarse(engine, pos, seekTarget)
    if (mode != 0) gesture.value = null
}
