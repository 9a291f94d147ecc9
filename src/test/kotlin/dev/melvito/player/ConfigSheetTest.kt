package dev.melvito.player

import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The config editor sheet (ConfigSheet) on a config imported from the stand-ins of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class ConfigSheetTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val catalog = CatalogModel(app)
    private val editor = catalog.editor

    private fun text(id: Int) = app.getString(id)

    /** Imports config2.json (备用影视 + 哔哩哔哩) and opens it in the sheet with its listing read. */
    private fun open(): Subscription {
        catalog.beginImport()
        catalog.preview("https://conf.melvito.example/config2.json")
        compose.waitUntil(30_000) { catalog.draft != null }
        catalog.draft!!.sites.forEach { if (it.key !in catalog.checked) catalog.toggle(it.key) }
        catalog.confirm()
        compose.waitUntil(30_000) { catalog.configs.isNotEmpty() }
        val config = catalog.configs.single()
        editor.open(config.id)
        compose.setContent { ConfigSheet(catalog) }
        compose.waitUntil(30_000) { editor.fresh != null && !editor.reading }
        return config
    }

    private fun scrollTo(label: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label))

    @Test fun siteLeftOutAndSaved() {
        open()
        compose.onNodeWithText("哔哩哔哩").performClick()
        compose.onNodeWithText(text(R.string.site_save_apply)).performClick()
        compose.waitUntil(30_000) { editor.current == null }
        assertEquals(listOf("备用影视"), catalog.configs.single().sites.map { it.name })
    }

    @Test fun changesDiscardedOnClose() {
        val config = open()
        compose.onNodeWithText("哔哩哔哩").performClick()
        assertTrue(editor.changed)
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
        compose.waitUntil(30_000) { catalog.configs.isEmpty() }
        assertNull(editor.current)
    }
}
