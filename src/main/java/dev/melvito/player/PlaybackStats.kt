package dev.melvito.player

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import androidx.media3.exoplayer.analytics.AnalyticsListener
import java.util.concurrent.ConcurrentHashMap

/**
 * ExoPlayer analytics subscriber that records which video decoder initialized.
 */
class PlaybackStats : AnalyticsListener {

    @Volatile var decoder: String? = null
        private set

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime, decoderName: String,
        initializedTimestampMs: Long, initializationDurationMs: Long,
    ) {
        decoder = decoderName
    }

    companion object {
        /**
         * Under contention a name's lookup may run twice; both store the same result.
         */
        private val hardware = ConcurrentHashMap<String, Boolean>()

        /**
         * Whether the named codec is hardware accelerated, as reported by the platform
         * codec list; falls back to a name-based guess when the codec isn't listed or
         * the query fails. Results are cached per name.
         */
        fun isHardware(name: String): Boolean = hardware.getOrPut(name) {
            // Only used when the codec list gives no answer.
            val software = name.startsWith("OMX.google.") ||
                name.startsWith("c2.android.") ||
                name.startsWith("c2.google.") ||
                name.contains(".sw.", ignoreCase = true) ||
                name.startsWith("OMX.ffmpeg.")
            // Any throwable from the query, or a name missing from the list, falls back to the
            // prefix guess below.
            runCatching {
                MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                    .firstOrNull { info: MediaCodecInfo -> info.name == name }
                    ?.isHardwareAccelerated
            }.getOrNull() ?: !software
        }
    }
}
