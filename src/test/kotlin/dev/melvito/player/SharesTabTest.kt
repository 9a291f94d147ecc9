/*
 * Walks the Shares tab of MainActivity through four cases: adding a WebDAV share with the editor,
 * a rejected SMB address, a library rescan and a media server's recently added row. Each case ends
 * by checking what the catalog or player holds. Shares saved directly through catalog.shares skip
 * the editor. shown waits for text to appear, because listings arrive only some time after the
 * tap.
 */
package dev.melvito.player

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SHARES tab through MainActivity against WebDAV and the media server of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class SharesTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val catalog get() = rule.activity.catalog
    private val player get() = rule.activity.model

    /** Shares is one per process, so shares saved by an earlier test are dropped first. */
    @Before fun forgetShares() = rule.runOnUiThread { catalog.shares.all.forEach { catalog.shares.remove(it) } }

    /**
     * Polls the semantics tree for up to 30 s until at least one node carries the text, without
     * failing when several do.
     */
    private fun shown(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun addAWebDavShareBrowseAndPlay() {
        rule.onNodeWithText("Shares").performClick()
        // onFirst, since more than one node may carry the Add share label.
        rule.onAllNodesWithText("Add share").onFirst().performClick()
        rule.onNodeWithText("WebDAV").performClick()
        rule.onNodeWithText("Name").performTextInput("Dav")
        rule.onNodeWithText("Address").performTextInput("http://198.51.100.2:8080/")
        rule.onNodeWithText("User name").performTextInput("dav")
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Connect").performClick()
        // With the wrong password the editor stays open with this message, so the fields can be
        // edited and tried again.
        shown("Sign-in failed. Check the user name and password.")
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput("davpass")
        rule.onNodeWithText("Connect").performClick()
        // The second attempt succeeds once a share named Dav is saved.
        rule.waitUntil(30_000) { catalog.shares.all.any { it.name == "Dav" } }
        rule.onNodeWithText("Dav").performClick()
        rule.onNodeWithText("Folders").performClick()
        shown("Paper Moon Station (2018)")
        rule.onNodeWithText("Paper Moon Station (2018)").performClick()
        shown("Paper Moon Station (2018).mp4")
        rule.onNodeWithText("Paper Moon Station (2018).mp4").performClick()
        rule.waitUntil(30_000) { player.kind == InputKind.SHARE }
        // The played URL is percent-encoded: spaces become %20, while the parentheses stay as they
        // are.
        assertTrue(player.session!!.episode.url.endsWith("Paper%20Moon%20Station%20(2018).mp4"))
    }

    @Test fun anAddressWithoutAShareIsNamedAndTheEditorStaysUsable() {
        rule.onNodeWithText("Shares").performClick()
        rule.onAllNodesWithText("Add share").onFirst().performClick()
        // The address names a host but no share after it.
        rule.onNodeWithText("Address").performTextInput("smb://198.51.100.2")
        rule.onNodeWithText("Connect").performClick()
        shown("This address isn't valid.")
        // After the error the Connect button can still be pressed, so the address can be
        // corrected.
        rule.onNodeWithText("Connect").assertIsEnabled()
    }

    @Test fun scanALibraryAndOpenATitle() {
        // Saved directly, without going through the editor.
        rule.runOnUiThread { catalog.shares.save(Share("lib1", ShareKind.WEBDAV, "Dav", "http://198.51.100.2:8080/", "dav", "davpass")) }
        rule.onNodeWithText("Shares").performClick()
        rule.onNodeWithText("Dav").performClick()
        rule.onNodeWithText("Rescan").performClick()
        shown("The Quiet Harbor")
        rule.onNodeWithText("The Quiet Harbor").performClick()
        rule.waitUntil(30_000) { catalog.selected?.busy == false }
        // The scanned title opens as a single line with one episode.
        assertEquals(1, catalog.selected!!.movie.lines.single().episodes.size)
    }

    @Test fun recentlyAddedOnAMediaServerOpensItsTitle() {
        rule.runOnUiThread { catalog.shares.save(Share("ms1", ShareKind.JELLYFIN, "Media", "http://198.51.100.2:8096", "viewer", "viewerpass")) }
        rule.onNodeWithText("Shares").performClick()
        shown("Recently added")
        shown("Blue Lantern")
        rule.onNodeWithText("Blue Lantern").performClick()
        rule.waitUntil(30_000) { catalog.selected?.busy == false }
        // Blue Lantern opens as a series: one line with three episodes.
        assertEquals(3, catalog.selected!!.movie.lines.single().episodes.size)
    }
}
