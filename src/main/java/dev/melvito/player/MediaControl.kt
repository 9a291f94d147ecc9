package dev.melvito.player

import android.content.Context
import android.content.Intent
import androidx.media3.common.Player

/**
 * The seam between the UI's player and the playback service. The service binds the player the UI
 * attaches; the UI detaches it when playback ends.
 */
object MediaControl {
    @Volatile var player: Player? = null
        private set
    @Volatile var service: PlaybackService? = null

    fun attach(context: Context, p: Player) {
        player = p
        // The player is stored first, so it stays set even if starting the service fails below.
        service?.let { it.bind(p); return }
        // No service running yet: start it, ignoring any failure to do so.
        runCatching { context.startService(Intent(context, PlaybackService::class.java)) }
    }

    fun detach() {
        // Cleared before ending the service, so later readers never get the finished player.
        player = null
        service?.end()
    }
}
