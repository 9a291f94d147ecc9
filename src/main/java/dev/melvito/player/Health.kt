package dev.melvito.player

/** Result of a source health check. A verdict goes stale after [STALE_MS]. */
data class Health(
    val ok: Boolean,
    val ms: Long,
    val at: Long,
    val reason: String = "",
    val fails: Int = if (ok) 0 else 1,
) {
    /** Whether the verdict is younger than [STALE_MS]. */
    fun fresh(now: Long = System.currentTimeMillis()) = now - at < STALE_MS

    companion object {
        /**
         * 24 × 3,600,000 = 86,400,000 ms. Older verdicts are not fresh.
         */
        const val STALE_MS = 24L * 3_600_000L
    }
}
