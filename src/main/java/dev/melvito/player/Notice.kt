/*
 * An on-screen notice: its kind, duration or label, and creation time.
 */
package dev.melvito.player

import android.os.SystemClock

data class Notice(
    val kind: NoticeKind,
    val ms: Long = 0,
    val label: String = "",
    val at: Long = SystemClock.elapsedRealtime(),
)
