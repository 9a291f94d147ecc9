/*
 * Builds picture-in-picture parameters from the model's current video size and playing state. Both
 * enter and update check the system feature first, rebuild the parameters on every call and
 * discard any platform failure. This lets them be called again whenever playback state changes.
 */
package dev.melvito.player

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.util.Rational

/** Picture-in-picture. */
object Pip {
    /**
     * The play/pause button broadcasts this action, and the intent is limited to this app's
     * package.
     */
    const val ACTION_TOGGLE = "dev.melvito.player.PIP_TOGGLE"

    fun supported(a: Activity): Boolean =
        a.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun params(a: Activity, model: PlaybackModel): PictureInPictureParams {
        val vs = model.player?.videoSize
        // Picture-in-picture only accepts aspect ratios between 1:2.39 and 2.39:1.
        var aspect = if (vs != null && vs.width > 0 && vs.height > 0) {
            Rational(vs.width, vs.height)
        } else Rational(16, 9)
        // Clamping example: 2560x1080 gives about 2.37 and is kept, while 3000x1000 gives 3.0 and
        // becomes 239:100.
        if (aspect.toFloat() > 2.39f) aspect = Rational(239, 100)
        else if (aspect.toFloat() < 1f / 2.39f) aspect = Rational(100, 239)

        val toggle = PendingIntent.getBroadcast(
            a, 0, Intent(ACTION_TOGGLE).setPackage(a.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The label and icon name the button's effect: pause while playing, play otherwise.
        val label = a.getString(if (model.isPlaying) R.string.pause else R.string.play)
        val action = RemoteAction(
            Icon.createWithResource(a, if (model.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play),
            label, label, toggle,
        )
        // Auto-enter is on only while playing and store.autoPip is set.
        return PictureInPictureParams.Builder()
            .setAspectRatio(aspect)
            .setActions(listOf(action))
            .setAutoEnterEnabled(model.isPlaying && model.store.autoPip)
            .build()
    }

    fun enter(a: Activity, model: PlaybackModel) {
        if (!supported(a)) return
        runCatching { a.enterPictureInPictureMode(params(a, model)) }
    }

    fun update(a: Activity, model: PlaybackModel) {
        if (!supported(a)) return
        // Failures are ignored.
        runCatching { a.setPictureInPictureParams(params(a, model)) }
    }
}
