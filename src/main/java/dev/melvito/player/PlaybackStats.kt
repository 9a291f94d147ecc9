package dev.melvito.player

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import androidx.media3.exoplayer.analytics.AnalyticsListener
import java.util.concurrent.ConcurrentHashMap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import kotlinx.coroutines.delay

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
        // Each initialization overwrites the name, so after a decoder switch this holds the most
        // recent decoder. The timing arguments are ignored.
        decoder = decoderName
    }

    companion object {
        /**
         * A cache keyed by codec name and shared by all PlaybackStats instances; the concurrent
         * map allows lookups from any thread.
         */
        private val hardware = ConcurrentHashMap<String, Boolean>()

        /**
         * Whether the named codec is hardware accelerated, as reported by the platform
         * codec list; falls back to a name-based guess when the codec isn't listed or
         * the query fails. Results are cached per name.
         */
        fun isHardware(name: String): Boolean = hardware.getOrPut(name) {
            // This name-based guess is used only when the platform list gives no answer. The
            // listed prefixes and a ".sw." segment count as software and anything else as
            // hardware, e.g. "OMX.google.h264.decoder" is software and "c2.vendor.avc.decoder" is
            // hardware.
            val software = name.startsWith("OMX.google.") ||
                name.startsWith("c2.android.") ||
                name.startsWith("c2.google.") ||
                name.contains(".sw.", ignoreCase = true) ||
                name.startsWith("OMX.ffmpeg.")
            // runCatching turns any exception from the codec query into null, as does a name
            // missing from the list, and the elvis then falls back to !software. getOrPut stores
            // the result either way, so later calls for the same name skip the query.
            runCatching {
                MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                    .firstOrNull { info: MediaCodecInfo -> info.name == name }
                    ?.isHardwareAccelerated
            }.getOrNull() ?: !software
        }
    }
}

/**
 * Builds a short label from the MIME type: known types get familiar names, others show their
 * upper-cased subtype, e.g. "video/mp4v-es" gives "MP4V-ES". A null MIME type gives "?".
 */
private fun codecName(f: Format): String {
    val s = when (f.sampleMimeType) {
        "video/avc"    -> "H.264"
        "video/hevc"   -> "HEVC"
        "video/av01"   -> "AV1"
        "video/x-vnd.on2.vp9" -> "VP9"
        "video/mpeg2"  -> "MPEG-2"
        else           -> f.sampleMimeType?.substringAfter('/')?.uppercase() ?: "?"
    }
    // A null codecs string becomes empty and matches none of the 10-bit prefixes, so no suffix is
    // added.
    val codecs = f.codecs.orEmpty()
    // Codec strings whose profile indicates 10-bit video.
    val tenBit = codecs.startsWith("hvc1.2.") || codecs.startsWith("hev1.2.") ||
                 codecs.startsWith("avc1.6E", true) || codecs.startsWith("vp09.02")
    // e.g. MIME "video/hevc" with codecs "hvc1.2.4.L153" gives "HEVC 10bit".
    return if (tenBit) "$s 10bit" else s
}

/**
 * Zero or negative values mean unknown and show a dash; otherwise decimal megabits, e.g. 4_500_000
 * gives "4.5 Mbps".
 */
private fun mbps(bits: Long): String =
    if (bits <= 0) "—" else "%.1f Mbps".format(bits / 1_000_000.0)

/** Playback statistics overlay, refreshed once a second. */
@Composable
fun StatsOverlay(engine: ExoPlayer, stats: PlaybackStats, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Each entry is a label string resource paired with its value text; assigning a new list each
    // tick triggers recomposition.
    var lines by remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }

    // Keyed on engine, so the loop restarts for a new player and is cancelled when the overlay
    // leaves composition, with delay as its suspension point.
    LaunchedEffect(engine) {
        val meter = DefaultBandwidthMeter.getSingletonInstance(ctx)
        while (true) {
            val f = engine.videoFormat
            // ensureUpdated makes the counts read below current; c is null when the player has no
            // video decoder counters.
            val c = engine.videoDecoderCounters?.apply { ensureUpdated() }
            val dec = stats.decoder
            lines = buildList {
                // Joins size, codec, frame rate and bitrate with " · " and drops unknown parts.
                // The declared bitrate is preferred and the average is used when it isn't
                // positive; "%.3g" shows 29.97 fps as "30.0 fps".
                add(R.string.stats_video to (f?.let {
                    listOf("${it.width}×${it.height}", codecName(it),
                        if (it.frameRate > 0) "%.3g fps".format(it.frameRate) else null,
                        (if (it.bitrate > 0) it.bitrate else it.averageBitrate)
                            .takeIf { b -> b > 0 }?.let { b -> mbps(b.toLong()) }
                    ).filterNotNull().joinToString(" · ")
                } ?: "—"))
                // The hardware or software tag comes from isHardware, so the codec list is queried
                // only on the first tick for each decoder name.
                add(R.string.stats_decoder to (dec?.let {
                    "$it · ${ctx.getString(if (PlaybackStats.isHardware(it)) R.string.stats_hw else R.string.stats_sw)}"
                } ?: "—"))
                // Dropped buffers over all output buffers (rendered plus dropped), e.g. 3 dropped
                // and 597 rendered shows "3 / 600".
                add(R.string.stats_dropped to (c?.let { "${it.droppedBufferCount} / ${it.renderedOutputBufferCount + it.droppedBufferCount}" } ?: "—"))
                // Seconds buffered ahead of the playhead, clamped at zero and truncated by integer
                // division, so 4900 ms shows "4 s".
                add(R.string.stats_buffer to "%d s".format(
                    ((engine.bufferedPosition - engine.currentPosition).coerceAtLeast(0) / 1000)))
                add(R.string.stats_network to mbps(meter.bitrateEstimate))
                // Cache size in whole mebibytes, truncated.
                add(R.string.stats_disk    to "%d MB".format(PlaybackCache.bytes() / (1024 * 1024)))
            }
            delay(1000)
        }
    }

    Column(
        modifier = modifier
            .widthIn(max = 460.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.66f))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        // Lines start empty, so the column shows nothing until the first tick fills them.
        for ((label, value) in lines) {
            Row {
                Text(stringResource(label), Modifier.width(76.dp), color = muted, fontSize = 12.sp)
                Text(value, color = paper, fontSize = 12.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
            }
        }
    }
}

/**
 * Quality picker: Auto plus one row per available height.
 * The cap is stored in the preferences; 0 means Auto.
 */
@Composable
fun QualityChoices(model: PlaybackModel, heights: List<Int>, close: () -> Unit) {
    // A null value leaves the Auto row without a subtitle.
    val shown = PlayerTuning.shownHeight(model.player)
    // Auto is always offered, even without track heights.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // With heights [2160, 1080, 720] and a cap of 1440, firstOrNull picks 1080. A cap below
        // every height picks the last entry, 720. An empty list keeps the cap itself.
        val cap = model.prefs.videoCap                            // 0 = Auto
        // The listed height the cap resolves to; that row is marked as selected.
        val shownRow = if (cap != 0) heights.firstOrNull { it <= cap } ?: heights.lastOrNull() ?: cap else 0
        val autoLabel = stringResource(R.string.quality_auto)
        // Auto is selected only when the cap is 0, and its subtitle names the quality currently
        // shown.
        QualityRow(
            title = autoLabel,
            subtitle = shown?.let { stringResource(R.string.quality_now, qualityLabel(it)) },
            selected = cap == 0,
            onClick = { model.setVideoCap(0); close() },
        )
        // With zero or one height only Auto is listed, and the hint below covers the single-height
        // case.
        if (heights.size > 1) for (h in heights) {
            val label = qualityLabel(h)
            // Selection needs a nonzero cap as well as a match, so Auto and a height row are never
            // marked together.
            QualityRow(
                title = label,
                subtitle = null,
                selected = cap != 0 && h == shownRow,
                onClick = { model.setVideoCap(h); close() },
            )
        }
        Spacer(Modifier.heightIn(min = 10.dp))
        val hintRes = if (heights.size > 1) R.string.quality_hint else R.string.quality_single
        // The hint names the first listed height, or a dash when the list is empty.
        val hintLabel = heights.firstOrNull()?.let(::qualityLabel) ?: "—"
        val hint = stringResource(hintRes, hintLabel)
        Text(hint, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = faint, style = Type.caption)
    }
}

/** Render an intrinsic height as the label people use. */
fun qualityLabel(height: Int): String = when {
    // Thresholds, not exact matches: 2160 gives "4K", 1600 gives "1440p", and 1080 gives "1080p".
    height >= 2160 -> "4K"
    height >= 1440 -> "1440p"
    else           -> "${height}p"
}

private fun label(h: Int): String = qualityLabel(h)

@Composable
private fun QualityRow(title: String, subtitle: String?, selected: Boolean,
                       onClick: () -> Unit) {
    // clip comes before clickable and background, so both the press indication and the selected
    // tint follow the rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .background(if (selected) Color.White.copy(alpha = 0.06f) else Color.Transparent)
            .heightIn(min = 52.dp).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the title fill the spare width, which pushes the subtitle and check mark
        // to the trailing edge.
        Text(title, Modifier.weight(1f), color = if (selected) ember else paper,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, style = Type.body)
        if (subtitle != null) Text(subtitle, color = faint, style = Type.caption)
        if (selected) { Spacer(Modifier.width(10.dp)); Icon(Icons.Default.Check, null, tint = ember) }
    }
}
