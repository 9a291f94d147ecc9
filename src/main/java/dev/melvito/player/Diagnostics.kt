package dev.melvito.player

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Local playback metrics, deliberately simple: fixed per-day counter keys
 * (`<epochDay>.<kind>.<event>`), not an event log.
 *
 * "Today" and "the last week" come straight from retained per-day buckets. Days
 * older than a week are pruned lazily: every read and write passes through
 * [currentDay].
 */
class Diagnostics(private val prefs: SharedPreferences, private val today: () -> Long) {
    /**
     * Day numbers count whole UTC days since the epoch, at 86,400,000 ms each.
     */
    constructor(context: Context) : this(
        context.getSharedPreferences("playback_metrics_v1", Context.MODE_PRIVATE),
        { System.currentTimeMillis() / 86_400_000L },
    )
    /** Bumped on every write so that composables reading [read] recompose. */
    private var revision by mutableStateOf(0)

    /** The day whose stale buckets were last pruned. */
    private var prunedDay: Long? = null

    /** Returns today's day number, deleting keys outside the last seven days once per day. */
    private fun currentDay(): Long {
        val day = today()
        // Pruning runs at most once per day for each instance.
        if (prunedDay != day) {
            val stale = prefs.all.keys.filter {
                // Keys without a numeric day prefix are treated as stale and removed.
                val d = it.substringBefore('.').toLongOrNull() ?: return@filter true
                // Keeps exactly seven days. On day 100 that is days 94 through 100.
                d !in day - 6..day
            }
            if (stale.isNotEmpty()) prefs.edit().apply { stale.forEach { remove(it) }; apply() }
            prunedDay = day
        }
        return day
    }

    /** Totals over the last seven days, today included; the last value is the `ms`
     *  of the most recent day that recorded a frame, or null if none did. */
    fun read(kind: InputKind): Totals {
        revision // reading the state subscribes the caller to later writes
        val today = currentDay()
        // Newest day first, so firstNotNullOfOrNull picks the most recent day with a frame.
        val window = today downTo (today - 6)
        return Totals(
            window.sum(kind, "start"),
            window.sum(kind, "frame"),
            window.sum(kind, "fail"),
            window.sum(kind, "cancel"),
            window.firstNotNullOfOrNull { day ->
                if (count(kind, day, "frame") > 0L) prefs.getLong(key(kind, day, "ms"), 0L) else null
            },
        )
    }

    private fun count(kind: InputKind, day: Long, event: String) = prefs.getLong(key(kind, day, event), 0L)
    private fun LongProgression.sum(kind: InputKind, event: String) = sumOf { count(kind, it, event) }
    private fun key(kind: InputKind, day: Long, event: String) = "$day.${kind.name}.$event"

    /** Counts [event] for today; [ms], when given, replaces the day's stored value, and
     *  [issue], when given, is counted under `<day>.error.<issue>`. */
    private fun bump(kind: InputKind, event: String, ms: Long? = null, issue: Issue? = null) {
        val day = currentDay()
        // The event count and the optional ms and error writes go into one edit and are applied
        // together.
        prefs.edit().putLong(key(kind, day, event), prefs.getLong(key(kind, day, event), 0) + 1).apply {
            ms?.let { putLong(key(kind, day, "ms"), it) }
            // Error counts are kept per day only, shared by every kind.
            issue?.let { i -> putLong("$day.error.${i.name}", prefs.getLong("$day.error.${i.name}", 0) + 1) }
            apply()
        }
        // Bumped after apply, whose in-memory update lets a recomposing read see the new values.
        revision++
    }

    fun start(kind: InputKind) = bump(kind, "start")
    fun frame(kind: InputKind, ms: Long) = bump(kind, "frame", ms = ms)

    /** A failure before the first frame counts as `fail`, one after it as `interrupted`. */
    fun fail(kind: InputKind, issue: Issue, beforeFrame: Boolean) =
        bump(kind, if (beforeFrame) "fail" else "interrupted", issue = issue)
    fun cancel(kind: InputKind) = bump(kind, "cancel")
    /**
     * Removes every key in the preferences file. prunedDay stays as it is, since nothing is left
     * to prune.
     */
    fun clear() { prefs.edit().clear().apply(); revision++ }
}
