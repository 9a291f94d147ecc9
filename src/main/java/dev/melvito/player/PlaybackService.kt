package dev.melvito.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Медиа-сессия единого плеера для уведомления и внешних медиа-кнопок. */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Registers itself so MediaControl can call bind and end.
        MediaControl.service = this
        // Без плеера сервису нечего обслуживать.
        val p = MediaControl.player
        // The service stops itself when no player exists yet.
        if (p != null) bind(p) else stopSelf()
    }

    internal fun bind(p: Player) {
        val s = session
        if (s == null) {
            // Тап по уведомлению возвращает в приложение, не пересоздавая верхнюю активность.
            val intent = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The session is built only once. Later binds just swap its player.
            addSession(MediaSession.Builder(this, p).setSessionActivity(intent).build().also { session = it })
        } else if (s.player != p) {
            s.player = p
        }
    }

    /** Полное завершение: снимаем сессию и останавливаем сервис. */
    internal fun end() {
        session?.let { removeSession(it); it.release() }
        session = null
        stopSelf()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Задачу смахнули: ставим плеер на паузу и завершаемся.
        session?.player?.pause()
        end()
    }

    override fun onDestroy() {
        // Cleared only if still this instance, since a newer service may already have replaced it.
        if (MediaControl.service === this) MediaControl.service = null
        session?.release()
        session = null
        super.onDestroy()
    }
}
