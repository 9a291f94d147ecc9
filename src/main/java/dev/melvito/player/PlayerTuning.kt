package dev.melvito.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.common.Tracks

/**
 * Buffering, seek and video-size policy shared by the player.
 */
object PlayerTuning {

    /** Smallest target buffer size, in bytes. */
    private const val DEFAULT_VIDEO_BYTES = 131_072_000L

    /** Target buffer bytes: 40% of the maximum heap, clamped between 125 MiB and 256 MiB. */
    private fun bufferBytes(): Int {
        val maxMemory = Runtime.getRuntime().maxMemory()
        val scaled = (maxMemory * 0.40).toLong()
        // A 512 MiB heap gives about 205 MiB, and a 256 MiB heap gives 102 MiB, raised to 125 MiB.
        // The upper bound keeps toInt from overflowing.
        return scaled.coerceIn(DEFAULT_VIDEO_BYTES, 256L * 1024 * 1024).toInt()
    }

    /**
     * Builds the player with the given load gate. The renderer factory turns decoder fallback on,
     * so a track one codec cannot decode falls back to the next instead of failing the stream.
     */
    fun engine(context: Context, gate: LoadGate): ExoPlayer {
        val renderers = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        return ExoPlayer.Builder(context, renderers)
            .setLoadControl(gate)
            .setUsePlatformDiagnostics(false)
            .build()
    }

    /**
     * Keeps one to five minutes buffered ahead and one minute behind, retaining the back buffer
     * from the previous keyframe.
     */
    fun gate(): LoadGate {
        // Playback starts with 1.5 s buffered, or 3 s after a rebuffer. The buffer aims for 60 s
        // to 5 min ahead.
        val control = DefaultLoadControl.Builder()
            .setBufferDurationsMs(60_000, 5 * 60_000, 1_500, 3_000)
            .setTargetBufferBytes(bufferBytes())
            .setBackBuffer(60_000, true)
            .build()
        return LoadGate(control)
    }

    /**
     * Seeks to [ms]. A [coarse] seek snaps to the closest sync sample, which avoids decoding forward
     * to the exact position; exact seeking is restored afterwards.
     */
    fun seek(engine: ExoPlayer, ms: Long, coarse: Boolean) {
        if (!coarse) {
            engine.seekTo(ms)
            return
        }
        // Player commands run in the order issued, so this seek uses CLOSEST_SYNC and restoring
        // EXACT affects only later seeks.
        engine.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        engine.seekTo(ms)
        engine.setSeekParameters(SeekParameters.EXACT)
    }

    /** Distinct supported video resolutions, measured by their shorter side, highest first. */
    fun heights(tracks: Tracks): List<Int> =
        tracks.groups
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group ->
                (0 until group.length)
                    .filter { group.isTrackSupported(it) }
                    .map { group.getTrackFormat(it) }
            }
            .mapNotNull { format -> minOf(format.width, format.height).takeIf { it > 0 } }
            .distinct()
            .sortedDescending()

    /** Shorter side of the video currently shown, or null when unknown. */
    fun shownHeight(engine: ExoPlayer?): Int? {
        val format = engine?.videoFormat ?: return null
        // A 1080×1920 portrait frame reports 1080. Unset or zero dimensions give null.
        return minOf(format.width, format.height).takeIf { it > 0 }
    }

    /** Limits the video height to [cap]; a cap of zero or less removes the limit. */
    fun applyCap(engine: ExoPlayer, cap: Int) {
        // Clearing first drops any earlier cap, so a cap of zero or less leaves no limit.
        val builder = engine.trackSelectionParameters.buildUpon()
            .clearVideoSizeConstraints()
        if (cap > 0) {
            // The cap is a shorter side, as [heights] lists them: the width of a portrait video, else
            // the height. The other side stays unlimited.
            val portrait = engine.currentTracks.groups.any { group ->
                group.type == C.TRACK_TYPE_VIDEO && group.getTrackFormat(0).let { it.height > it.width }
            }
            if (portrait) builder.setMaxVideoSize(cap, Int.MAX_VALUE) else builder.setMaxVideoSize(Int.MAX_VALUE, cap)
        }
        engine.trackSelectionParameters = builder.build()
    }
}
