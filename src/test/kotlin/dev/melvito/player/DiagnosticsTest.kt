/*
 * Checks the per-input counts Diagnostics keeps over a rolling seven days. A clock lambda returns
 * the variable day, so the test can move time forward.
 */
package dev.melvito.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("diagnostics_test", Context.MODE_PRIVATE)

    @Test
    fun countsStartsFramesAndFailuresOverTheLastWeek() {
        var day = 100L
        // The lambda reads day on each call, so later assignments to day move this instance's
        // clock.
        val diagnostics = Diagnostics(prefs) { day }
        diagnostics.start(InputKind.VOD_HLS)
        diagnostics.frame(InputKind.VOD_HLS, 850)
        diagnostics.start(InputKind.VOD_HLS)
        diagnostics.fail(InputKind.VOD_HLS, Issue.NETWORK, beforeFrame = true)
        diagnostics.start(InputKind.FILE_MP4)
        // The FILE_MP4 start is kept apart and doesn't count towards VOD_HLS.
        assertEquals(Totals(2, 1, 1, 0, 850), diagnostics.read(InputKind.VOD_HLS))

        day = 106
        diagnostics.start(InputKind.VOD_HLS)
        assertEquals(Totals(3, 1, 1, 0, 850), diagnostics.read(InputKind.VOD_HLS))

        // Day 100 falls out of the seven-day window on day 107.
        day = 107
        // A new instance on the same preferences reads what the first one stored. Only day 106's
        // single start is left, so the count is one and the 850 from day 100 is gone, leaving
        // null.
        assertEquals(Totals(1, 0, 0, 0, null), Diagnostics(prefs) { day }.read(InputKind.VOD_HLS))
    }
}
