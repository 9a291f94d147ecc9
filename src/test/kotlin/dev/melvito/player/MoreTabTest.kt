/*
 * Drives the More tab of MainActivity through its Compose nodes and checks the effects on the
 * catalog, the updater, the appearance preferences and the intents the app starts. Tests that need
 * a subscription first run addConfig, which walks the import flow to completion, and every test
 * then opens the tab with openMore. Waits poll the catalog's state rather than sleeping. The one
 * exception is the update test, which pauses to give a possible second download time to appear.
 */
package dev.melvito.player

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The More tab's jobs through MainActivity, against the stand-ins of stubs/up. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MoreTabTest {
    /**
     * Order 0 makes this the outer rule, so whatever FreshStart sets up is in place before the
     * activity rule launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val catalog get() = rule.activity.catalog

    /**
     * The steps must run in this order: preview fills the draft that confirm needs. The jar prompt
     * raised once the config is added is then dismissed so it does not cover the tabs the tests
     * tap.
     */
    private fun addConfig() {
        rule.runOnUiThread { catalog.beginImport(); catalog.preview("https://conf.melvito.example/config.json") }
        rule.waitUntil(30_000) { catalog.draft != null }
        rule.runOnUiThread { catalog.confirm() }
        rule.waitUntil(30_000) { catalog.configs.isNotEmpty() }
        rule.runOnUiThread { catalog.dismissJarPrompt() }
    }

    private fun openMore() = rule.onNodeWithText("Tools").performClick()
    /**
     * onNode needs exactly one scrollable node on screen; scrolling brings the row with the text
     * into view so the later click can reach it.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    @Test fun updateCheckOffersTheNewerVersion() {
        openMore()
        // The check runs on resume when due; the button asks again.
        scrollTo("Check for updates")
        rule.onNodeWithText("Check for updates").performClick()
        rule.waitUntil(30_000) { catalog.updater.latest != null && !catalog.updater.checking }
        assertEquals(21L, catalog.updater.latest!!.versionCode)
        scrollTo("Version 21 is available")
        rule.onNodeWithText("Install").assertExists()
        // A second start before the download begins joins the first: one download, one permission ask.
        // Every IO thread is held meanwhile, so the download cannot begin before the second start.
        val updater = catalog.updater
        // Dispatchers.IO runs at most 64 threads, or one per core when there are more, so this
        // many blocked coroutines occupy every one of them.
        val threads = maxOf(64, Runtime.getRuntime().availableProcessors())
        val held = CountDownLatch(threads)
        val release = CountDownLatch(1)
        repeat(threads) { CoroutineScope(Dispatchers.IO).launch { held.countDown(); release.await() } }
        // Returns only once every coroutine has started, that is, once every IO thread is blocked
        // on release.
        held.await()
        rule.runOnUiThread { updater.start(); updater.start() }
        release.countDown()
        val main = shadowOf(Looper.getMainLooper())
        // Idling the main looper on each poll lets the updater's main-thread steps run. FAILED
        // also ends the wait, so a failing download shows up in the error check below instead of
        // as a timeout.
        rule.waitUntil(30_000) { main.idle(); updater.step == UpdateStep.PERMISSION || updater.step == UpdateStep.FAILED }
        // Gives a second download, had one started, time to raise its own permission request
        // before the intents are counted.
        Thread.sleep(1_000)
        main.idle()
        assertNull(updater.error)
        val app = shadowOf(rule.activity.application)
        // nextStartedActivity returns each started intent once and then null, so the sequence
        // drains them all; exactly one may ask for unknown app sources.
        assertEquals(1, generateSequence { app.nextStartedActivity }.count { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
    }

    @Test fun materialChoiceIsAppliedAndKept() {
        openMore()
        scrollTo("Frost")
        rule.onNodeWithText("Frost").performClick()
        assertEquals(Material.FROST, Look.material)
        val prefs = rule.activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        assertEquals("FROST", prefs.getString("material", null))
    }

    @Test fun checkSitesHidesTheBrokenSiteAndKeepShowsIt() {
        addConfig()
        openMore()
        rule.waitUntil(90_000) { catalog.healthProgress == null && catalog.healthTally != null }
        val broken = catalog.subscription!!.sites.single { it.key == "broken" }
        assertTrue(!catalog.usable(broken))
        // Matches only the Keep showing button beside the title 失效影视, not another row's button.
        val keep = hasText("Keep showing") and hasAnySibling(hasText("失效影视"))
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(keep)
        rule.onNode(keep).performClick()
        assertTrue(catalog.health.isPinned(broken) && catalog.usable(broken))
    }

    @Test fun removeAConfig() {
        addConfig()
        openMore()
        rule.onNodeWithContentDescription("Config actions").performClick()
        rule.onNodeWithText("Remove config").performClick()
        // This click reaches the Remove config node that the first click brings up; onNodeWithText
        // needs a single match, so only one such node can be showing.
        rule.onNodeWithText("Remove config").performClick()
        rule.waitUntil(10_000) { catalog.configs.isEmpty() }
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("No catalogue yet").assertExists()
    }
}
