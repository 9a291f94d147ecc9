package dev.melvito.player

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator

/**
 * A [LoadControl] wrapper that stops further loading while the buffer already reaches [holdFromUs]
 * from a playhead more than [NEAR_US] before it. Everything else is forwarded to [base].
 */
class LoadGate(private val base: LoadControl) : LoadControl {
    /** Position (µs) to hold loading at; `TIME_UNSET` = don't hold. */
    @Volatile var holdFromUs: Long = C.TIME_UNSET
    /**
     * These calls are forwarded unchanged, so allocation, back buffer and preloading stay with
     * [base].
     */
    override fun onPrepared(playerId: PlayerId) = base.onPrepared(playerId)
    override fun onTracksSelected(parameters: LoadControl.Parameters, trackGroups: TrackGroupArray, trackSelections: Array<ExoTrackSelection?>) =
        base.onTracksSelected(parameters, trackGroups, trackSelections)
    override fun onStopped(playerId: PlayerId) = base.onStopped(playerId)
    override fun onReleased(playerId: PlayerId) = base.onReleased(playerId)
    override fun getAllocator(playerId: PlayerId): Allocator = base.getAllocator(playerId)
    override fun getBackBufferDurationUs(playerId: PlayerId): Long = base.getBackBufferDurationUs(playerId)
    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean = base.retainBackBufferFromKeyframe(playerId)
    /**
     * The hold affects loading only; the decision to start playback stays with [base].
     */
    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean = base.shouldStartPlayback(parameters)
    override fun shouldContinuePreloading(playerId: PlayerId, timeline: Timeline, mediaPeriodId: MediaSource.MediaPeriodId, bufferedDurationUs: Long): Boolean =
        base.shouldContinuePreloading(playerId, timeline, mediaPeriodId, bufferedDurationUs)
    /**
     * Example: hold at 60 s, playhead at 30 s, 35 s buffered: 30 < 40 and 65 ≥ 60, so loading
     * stops. Within 20 s of the hold, [base] decides again.
     */
    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // Read once, so a write from another thread cannot change the value between the checks.
        val h = holdFromUs
        // Park only when the playhead is more than [NEAR_US] before the hold point and the buffered
        // data already reaches it.
        if (h != C.TIME_UNSET && parameters.playbackPositionUs < h - NEAR_US && parameters.playbackPositionUs + parameters.bufferedDurationUs >= h) return false
        // When not parked, [base] still has the final say, so the hold never forces extra loading.
        return base.shouldContinueLoading(parameters)
    }
    /**
     * In microseconds, matching the other positions in Parameters.
     */
    private companion object { const val NEAR_US = 20_000_000L }  // 20 s
}
