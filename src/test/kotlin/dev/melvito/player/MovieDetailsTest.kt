/*
 * Opens titles from the imported catalog in MovieDetails through MainActivity and checks line,
 * range, episode and retry handling against the catalog's selected entry and the player model.
 * Each test imports the config first. openFromLibrary then asks the catalog for a title's details
 * and waits until the selection has stopped loading before the test scrolls the page.
 */
package dev.melvito.player

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dev.melvito.vod.Movie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MovieDetails through MainActivity against the stand-ins of stubs/up:
 * cms1's Blue Lantern has lines stubhls and stubmp4 of three episodes, 小镇来信 sixty (two ranges); the broken
 * site answers 500.
 */
@RunWith(RobolectricTestRunner::class)
class MovieDetailsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val catalog get() = rule.activity.catalog
    private val player get() = rule.activity.model

    private fun addConfig() {
        rule.runOnUiThread { catalog.beginImport(); catalog.preview("https://conf.melvito.example/config.json") }
        rule.waitUntil(30_000) { catalog.draft != null }
        // The script site is left out: its sandbox service is not what these tests are about.
        rule.runOnUiThread { if ("drpy_demo" in catalog.checked) catalog.toggle("drpy_demo"); catalog.confirm() }
        rule.waitUntil(30_000) { catalog.library?.movies?.isNotEmpty() == true }
        rule.runOnUiThread { catalog.dismissJarPrompt() }
    }

    private fun openFromLibrary(name: String) {
        addConfig()
        rule.runOnUiThread {
            val home = catalog.library!!
            catalog.detail(home.site, home.movies.first { it.name == name })
        }
        // Done when a selected entry exists and has finished loading, whether it succeeded or
        // failed.
        rule.waitUntil(20_000) { catalog.selected?.busy == false }
    }

    /** The detail page's grid; the line and range rows inside it scroll too. */
    private fun page() = rule.onAllNodes(hasScrollToIndexAction()).onFirst()

    @Test fun openATitleSwitchLineAndPlayAnEpisode() {
        openFromLibrary("Blue Lantern")
        page().performScrollToNode(hasText("第3集"))
        page().performScrollToNode(hasText("stubmp4"))
        rule.onNodeWithText("stubmp4").performClick()
        page().performScrollToNode(hasText("第2集"))
        rule.onNodeWithText("第2集").performClick()
        rule.waitUntil(10_000) { player.session != null }
        assertEquals(1, player.session!!.lineIndex)
        assertEquals(1, player.session!!.index)
        assertEquals(InputKind.WEB_MP4, player.kind)
    }

    @Test fun anotherRangeShowsItsEpisodes() {
        openFromLibrary("小镇来信")
        page().performScrollToNode(hasText("51–60"))
        rule.onNodeWithText("51–60").performClick()
        page().performScrollToNode(hasText("第60集"))
        rule.onNodeWithText("第60集").assertExists()
        // Picking a range replaces the episodes shown, so the first range's 第1集 is no longer on
        // the page.
        rule.onNodeWithText("第1集").assertDoesNotExist()
    }

    @Test fun aFailingTitleShowsItsErrorAndRetries() {
        addConfig()
        val broken = catalog.subscription!!.sites.first { it.key == "broken" }
        // The Movie is built by hand with id 1, so the detail request goes straight to the broken
        // site.
        rule.runOnUiThread { catalog.detail(broken, Movie("1", "星际旅人", "", "", "", "", emptyList())) }
        rule.waitUntil(20_000) { catalog.selected?.busy == false }
        val failed = catalog.selected!!
        assertNotNull(failed.error)
        rule.onNodeWithText("Retry").performClick()
        // Retry puts a new selected entry in place, hence the identity check against the failed
        // one; the retried request meets the same error.
        rule.waitUntil(20_000) { catalog.selected !== failed && catalog.selected?.busy == false }
        assertEquals(failed.error, catalog.selected!!.error)
    }
}
