/*
 * Holds four long counters and a lastMs value that may be null.
 */
package dev.melvito.player

data class Totals(
    val starts: Long,
    val frames: Long,
    val failures: Long,
    val cancelled: Long,
    val lastMs: Long?,
)
