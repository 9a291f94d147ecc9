package dev.melvito.player

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Home and Search jobs through MainActivity and AppShell. All but the first need the
 * stand-ins of stubs/up: config.json with cms1 (测试影视, 12 titles in
 * pages of 10) and cms2 (备用影视, which shares Blue Lantern with cms1).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val catalog get() = rule.activity.catalog
    private val player get() = rule.activity.model

    private fun addConfig() {
        rule.runOnUiThread { catalog.beginImport(); catalog.preview("https://conf.melvito.example/config.json") }
        rule.waitUntil(30_000) { catalog.draft != null }
        rule.runOnUiThread { catalog.confirm() }
        rule.waitUntil(30_000) { catalog.library?.movies?.isNotEmpty() == true }
        rule.runOnUiThread { catalog.dismissJarPrompt() }
    }

    // Home's poster grid: its only vertical list (the header scrolls out of it, so it can't be found by that).
    private fun grid() = rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    @Test fun freshStartPromptsForAConfig() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("No catalogue yet").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Add config").performClick()
        rule.waitUntil { catalog.importing }
    }

    @Test fun browseASiteAndPageOn() {
        addConfig()
        assertEquals("cms1", catalog.library!!.site.key)
        rule.onNodeWithText("测试影视").assertExists()
        // The grid asks for the next page once its end is in view.
        grid().performScrollToNode(hasText("North Wind"))
        rule.waitUntil(20_000) { catalog.library!!.movies.size == 12 && !catalog.library!!.busy }
        grid().performScrollToNode(hasText("夜航"))
        assertTrue(!catalog.library!!.more)
    }

    @Test fun pickACategory() {
        addConfig()
        rule.waitUntil(20_000) { catalog.categories.isNotEmpty() }
        rule.onNodeWithText("剧集").performClick()
        rule.waitUntil(20_000) { catalog.library!!.category == "2" && catalog.library!!.movies.isNotEmpty() }
        assertEquals(setOf("Blue Lantern", "长河往事", "Harbor Lights", "山海之间"), catalog.library!!.movies.map { it.name }.toSet())
        grid().performScrollToNode(hasText("Harbor Lights"))
        rule.onNodeWithText("星际旅人").assertDoesNotExist()
        // Tapped again, the chip returns to the site's full list.
        grid().performScrollToNode(hasText("剧集"))
        rule.onNodeWithText("剧集").performClick()
        rule.waitUntil(20_000) { catalog.library!!.category == "" && catalog.library!!.movies.any { it.name == "星际旅人" } }
    }

    @Test fun pickAnotherSite() {
        addConfig()
        rule.onNodeWithText("Pick a site").performClick()
        rule.onNodeWithText("备用影视").performClick()
        rule.waitUntil(20_000) { catalog.library!!.site.key == "cms2" && catalog.library!!.movies.isNotEmpty() }
        grid().performScrollToNode(hasText("Glass River"))
        assertEquals("cms2", catalog.shelfPrefs.recent.first())
    }

    @Test fun searchTwoSitesAndOpenAGroupedResult() {
        addConfig()
        rule.onNodeWithText("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Blue Lantern")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(30_000) { catalog.shelves.isNotEmpty() && catalog.shelves.none { it.busy } }
        // cms1 and cms2 both carry Blue Lantern: one grouped poster for the two.
        rule.onNodeWithText("2 sources").performClick()
        rule.waitUntil(20_000) { catalog.selected?.busy == false }
        assertEquals("Blue Lantern", catalog.selected!!.movie.name)
        assertEquals(setOf("cms1", "cms2"), catalog.selected!!.sources.map { it.first.key }.toSet())
        assertEquals("Blue Lantern", player.store.searches.first())
    }

    @Test fun resumeFromContinueWatching() {
        player.store.record(
            WatchEntry("cms1", "测试影视", "3", "Blue Lantern", "", "", "", 0, 1, "第2集", 3, 60_000, 120_000, 1L),
        )
        addConfig()
        rule.onNodeWithText("Continue watching").assertExists()
        rule.onNodeWithText("第2集", substring = true).performClick()
        rule.waitUntil(20_000) { player.session != null }
        assertEquals("3", catalog.selected!!.movie.id)
        assertEquals(1, player.session!!.index)
    }
}

/**
 * A fresh start for each test. The Robolectric sandbox reuses its classes, so singletons made by an
 * earlier test would hand this one that test's Application and stores: they are dropped before the
 * app starts (AndroidViewModelFactory's instance is what `by viewModels()` builds the models with).
 * JsSandboxService is bound as the app binds it (see JsSiteTest).
 */
class FreshStart : org.junit.rules.ExternalResource() {
    private val sandbox = org.robolectric.Robolectric.buildService(JsSandboxService::class.java)

    override fun before() {
        listOf(
            androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
            WatchStore::class.java to "instance", Shares::class.java to "instance",
            PlaybackPrefs::class.java to "instance", ArtShapes::class.java to "instance",
        ).forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        DrpyEngine.clearModules()
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        val binder = sandbox.create().get().onBind(android.content.Intent(app, JsSandboxService::class.java))
        val shadow = org.robolectric.Shadows.shadowOf(app)
        shadow.setComponentNameAndServiceForBindService(android.content.ComponentName(app, JsSandboxService::class.java), binder)
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    override fun after() {
        sandbox.destroy()
    }
}
