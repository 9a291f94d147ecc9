package dev.melvito.player

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Movie
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Playback screen's controls and panels acting on the player, with the HLS episodes of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class PlaybackScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val player get() = rule.activity.model
    private val site = Site("cms:test", "Test", "https://cms.melvito.example/api.php/provide/vod/", true, null, SiteKind.CMS, "")

    /** Plays [first] and then Lanterns from the HLS stand-in, and pauses with the controls' button. */
    private fun playAndPause(first: String) {
        val movie = Movie("m1", "Show", "", "", "", "", listOf(Line("line", listOf(
            Episode("First", "https://media.melvito.example/hls/$first/index.m3u8"),
            Episode("Lanterns", "https://media.melvito.example/hls/ep2/index.m3u8"),
        ))))
        rule.runOnUiThread { assertTrue(player.play(site, movie, 0, 0)) }
        rule.waitUntil(20_000) { player.player != null }
        rule.onNodeWithContentDescription("Pause").performClick()
    }

    @Test fun controlsAndPanelsActOnThePlayer() {
        playAndPause("ep1")
        rule.runOnIdle { assertFalse(player.player!!.playWhenReady) }
        rule.onNodeWithText("Speed").performClick()
        rule.onNodeWithText("1.5×").performClick()
        rule.runOnIdle { assertEquals(1.5f, player.speed) }
        rule.onNodeWithText("Episodes").performClick()
        rule.onNodeWithText("Lanterns").performClick()
        rule.waitUntil(10_000) { player.session?.index == 1 }
        rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        rule.waitUntil(10_000) { player.kind == null && player.session == null }
    }

    /** The up-next card lies over the controls, which a paused player keeps showing. */
    @Test fun keepWatchingCancelsTheCountdownUnderShownControls() {
        playAndPause("long")
        rule.runOnIdle { player.player!!.seekTo(125_000) }
        // The player's 500 ms ticks run on the main looper's clock, which only moves when told.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); player.upNextAt != null }
        rule.onNodeWithText("Keep watching").performClick()
        rule.runOnIdle {
            assertNull(player.upNextAt)
            assertEquals(0, player.session!!.index)
        }
    }
}
