/*
 * Drives the ConfigSheet composable against a CatalogModel holding one imported config. It checks
 * three cases: leaving a site out and saving changes the stored config, closing with unsaved
 * changes and discarding leaves the config as it was, and removal needs a second confirmation.
 * Each test goes through open(), which imports with every listed site ticked, opens the editor on
 * the saved config and waits for it to finish reading the listing. The model's scope is cancelled
 * after each test so its coroutines stop with the test.
 */
package dev.melvito.player

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The config editor sheet (ConfigSheet) on a config imported from the stand-ins of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class ConfigSheetTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var catalog: CatalogModel
    private val editor get() = catalog.editor

    @Before fun start() {
        catalog = CatalogModel(app)
    }

    @After fun stop() = catalog.scope.cancel()

    private fun text(id: Int) = app.getString(id)

    // The model's coroutines resume on the main looper, which Robolectric runs only when told to.
    private fun until(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Imports config2.json (备用影视 + 哔哩哔哩) and opens it in the sheet with its listing read. */
    private fun open(): Subscription {
        catalog.beginImport()
        catalog.preview("https://conf.melvito.example/config2.json")
        until { catalog.draft != null }
        // Ticks any site the draft left unchecked, so the saved config starts with both sites and
        // a test can then leave one out.
        catalog.draft!!.sites.forEach { if (it.key !in catalog.checked) catalog.toggle(it.key) }
        catalog.confirm()
        until { catalog.configs.isNotEmpty() }
        val config = catalog.configs.single()
        editor.open(config.id)
        compose.setContent { ConfigSheet(catalog) }
        // Waits until the editor holds a fresh listing and is no longer reading, so the rows the
        // tests tap are on screen.
        until { editor.fresh != null && !editor.reading }
        return config
    }

    /**
     * Takes the first scrollable node as the sheet's list and brings the labelled row into view
     * before it is tapped or checked.
     */
    private fun scrollTo(label: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label))

    @Test fun siteLeftOutAndSaved() {
        open()
        scrollTo("哔哩哔哩")
        compose.onNodeWithText("哔哩哔哩").performClick()
        compose.onNodeWithText(text(R.string.site_save_apply)).performClick()
        // Saving closes the editor, which clears current.
        until { editor.current == null }
        assertEquals(listOf("备用影视"), catalog.configs.single().sites.map { it.name })
    }

    @Test fun changesDiscardedOnClose() {
        val config = open()
        scrollTo("哔哩哔哩")
        compose.onNodeWithText("哔哩哔哩").performClick()
        assertTrue(editor.changed)
        // Closing with a change pending asks first. Choosing discard closes the editor and leaves
        // the stored sites untouched.
        compose.onNodeWithContentDescription(text(R.string.close)).performClick()
        compose.onNodeWithText(text(R.string.discard)).performClick()
        compose.waitForIdle()
        assertNull(editor.current)
        assertEquals(config.sites, catalog.configs.single().sites)
    }

    @Test fun configRemovedAfterConfirmation() {
        open()
        scrollTo(text(R.string.remove_config))
        compose.onNodeWithText(text(R.string.remove_config)).performClick()
        compose.onNodeWithText(text(R.string.remove)).performClick()
        until { catalog.configs.isEmpty() }
        assertNull(editor.current)
    }
}
