package dev.melvito.player

/**
 * One in-progress title's saved place, keyed by [siteKey] and [movieId].
 */
data class WatchEntry(
    val siteKey: String,
    val siteName: String,
    val movieId: String,
    val title: String,
    val poster: String,
    val backdrop: String,
    val lineName: String,
    val lineIndex: Int,
    val episodeIndex: Int,
    val episodeTitle: String,
    val episodeCount: Int,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    /**
     * Indexes of the episodes the user finished watching. Defaults to an empty set.
     */
    val finished: Set<Int> = emptySet(),
    /**
     * The title's description / plot. Defaults to "".
     */
    val blurb: String = "",
) {
    val key: String get() = keyOf(siteKey, movieId)
    /** 0..1. */
    val fraction: Float get() =
        if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val remainingMs: Long get() = (durationMs - positionMs).coerceAtLeast(0)

    companion object {
        fun keyOf(site: String, id: String) = site + "" + id
    }
}
