/*
 * The kinds of playback notice a Notice can report.
 */
package dev.melvito.player

enum class NoticeKind { INTRO_SKIPPED, RESUMED, SPEED, SWITCHED, AUTO_SWITCHED }
