package dev.melvito.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import kotlin.Pair

/**
 * Bundles a playable URI with the data source factory used to read it.
 */
class ShareMedia(
    val uri: Uri,
    val factory: DataSource.Factory,
    /** Extra subtitle tracks to load alongside the video. */
    val subtitles: List<Pair<Uri, String>> = emptyList(),
)
