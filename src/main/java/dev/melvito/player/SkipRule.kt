/*
 * Intro and outro skip lengths in milliseconds; active once either exceeds zero.
 */
package dev.melvito.player

data class SkipRule(val introMs: Long = 0, val outroMs: Long = 0) {
    val active get() = introMs > 0 || outroMs > 0
}
