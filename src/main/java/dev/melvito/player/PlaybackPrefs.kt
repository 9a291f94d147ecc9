/*
 * Keeps two playback settings, a video height cap and a stats toggle, as Compose state backed by
 * SharedPreferences, so the UI recomposes on change and values survive restarts. One instance per
 * process is created lazily.
 */
package dev.melvito.player

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Настройки воспроизведения: потолок качества видео и показ статистики. */
class PlaybackPrefs private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("playback", Context.MODE_PRIVATE)

    /** 0 — авто. Иначе потолок высоты в пикселях. */
    var videoCap by mutableIntStateOf(prefs.getInt(KEY_CAP, 0))
        private set

    var stats by mutableStateOf(prefs.getBoolean(KEY_STATS, false))
        private set

    /**
     * State changes first; apply() writes the value to disk asynchronously.
     */
    fun updateVideoCap(value: Int) { videoCap = value; prefs.edit().putInt(KEY_CAP, value).apply() }
    fun updateStats(on: Boolean) { stats = on; prefs.edit().putBoolean(KEY_STATS, on).apply() }

    companion object {
        /**
         * Heights in descending order; 0 (auto) is not in the list.
         */
        val CAPS = listOf(2160, 1440, 1080, 720, 480, 360)
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: PlaybackPrefs? = null
        fun get(context: Context): PlaybackPrefs =
            instance ?: synchronized(this) {
                // Double-checked locking; only the application context is stored in the static
                // field.
                instance ?: PlaybackPrefs(context.applicationContext).also { instance = it }
            }
    }
}

private const val KEY_CAP = "video_cap"
private const val KEY_STATS = "stats"
