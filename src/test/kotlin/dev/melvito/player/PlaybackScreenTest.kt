package dev.melvito.player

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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Playback screen's controls and panels acting on the player, with the HLS episodes of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class PlaybackScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val player get() = rule.activity.model

    @Test fun controlsAndPanelsActOnThePlayer() {
        val site = Site("cms:test", "Test", "https://cms.melvito.example/api.php/provide/vod/", true, null, SiteKind.CMS, "")
        val movie = Movie("m1", "Show", "", "", "", "", listOf(Line("line", listOf(
            Episode("Arrival", "https://media.melvito.example/hls/ep1/index.m3u8"),
            Episode("Lanterns", "https://media.melvito.example/hls/ep2/index.m3u8"),
        ))))
        rule.runOnUiThread { assertTrue(player.play(site, movie, 0, 0)) }
        rule.waitUntil(20_000) { player.player != null }
        rule.onNodeWithContentDescription("Pause").performClick()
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
}
