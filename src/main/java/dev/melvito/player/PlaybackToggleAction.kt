/*
 * Binds togglePlayback to one player and state object so it can be passed as a no-argument
 * callback.
 */
package dev.melvito.player

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackToggleAction(
    private val engine: ExoPlayer,
    private val poke: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        togglePlayback(engine, poke)
    }
}
