/*
 * Drives the ImportSheet composable against a CatalogModel that has already begun an import. It
 * covers previewing a typed link, picking a config from a repository index, showing the error for
 * an address that yields no config, and previewing a file returned by the document picker. Each
 * test waits on the model's draft, configs, repositories or importError while pumping the main
 * looper, then checks what the model holds. The model's scope is cancelled after each test.
 */
package dev.melvito.player

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The import sheet (CatalogScreens.ImportSheet) against the stand-ins of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class ImportSheetTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var catalog: CatalogModel

    @Before fun start() {
        catalog = CatalogModel(app).apply { beginImport() }
    }

    @After fun stop() = catalog.scope.cancel()

    private fun text(id: Int) = app.getString(id)

    // The model's coroutines resume on the main looper, which Robolectric runs only when told to.
    private fun until(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * pickedFilePreviewed sets its own content instead, so it can wrap the sheet in a result
     * registry.
     */
    private fun show() = compose.setContent { ImportSheet(catalog) }

    @Test fun linkPreviewedKeptAndSaved() {
        show()
        compose.onNode(hasSetTextAction()).performTextInput("https://conf.melvito.example/config.json")
        compose.onNodeWithText(text(R.string.preview)).performClick()
        until { catalog.draft != null }
        // Tapping a station row leaves that site out.
        compose.onNodeWithText("备用影视").performClick()
        assertFalse("cms2" in catalog.checked)
        compose.onNodeWithText(text(R.string.enable)).performClick()
        // Tapping enable confirms the draft. The wait ends once the config is saved.
        until { catalog.configs.isNotEmpty() }
        val names = catalog.configs.single().sites.map { it.name }
        // The saved config keeps 测试影视 and lacks the site that was tapped off. The names are the
        // failure message.
        assert("测试影视" in names && "备用影视" !in names) { names }
    }

    @Test fun repositoryIndexOffersItsConfigsAndTheSavedOne() {
        show()
        // Runs twice with the same steps. performTextReplacement clears whatever is already in the
        // field, then the entry 备用线路 is tapped once the index's entries are listed.
        fun pick() {
            compose.onNode(hasSetTextAction()).performTextReplacement("https://conf.melvito.example/repo.json")
            compose.onNodeWithText(text(R.string.preview)).performClick()
            until { catalog.repositories.isNotEmpty() }
            compose.onNodeWithText("备用线路").performClick()
        }
        pick()
        until { catalog.draft != null }
        assertEquals(setOf("备用影视", "哔哩哔哩"), catalog.draft!!.sites.map { it.name }.toSet())
        compose.onNodeWithText(text(R.string.enable)).performClick()
        until { catalog.configs.isNotEmpty() }
        // Picked again, the entry offers the saved config instead of a second draft.
        compose.runOnIdle { catalog.beginImport() }
        pick()
        // The second pick finds the same config already saved, so the sheet shows config_exists,
        // no draft is made, and the count stays at one.
        compose.onNodeWithText(text(R.string.config_exists)).assertExists()
        assertEquals(null, catalog.draft)
        assertEquals(1, catalog.configs.size)
    }

    @Test fun malformedAddressShowsItsError() {
        show()
        compose.onNode(hasSetTextAction()).performTextInput("https://conf.melvito.example/nothing.json")
        compose.onNodeWithText(text(R.string.preview)).performClick()
        until { catalog.importError != null }
        // importError holds a string resource id, resolved through getString to find the message
        // on screen.
        compose.onNodeWithText(text(catalog.importError!!)).assertExists()
    }

    @Test fun pickedFilePreviewed() {
        // The shadow content resolver serves the registered JSON bytes for this content Uri when
        // the sheet opens it.
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apicked.json")
        shadowOf(app.contentResolver).registerInputStream(
            picked,
            """{"sites":[{"key":"cms1","name":"测试影视","type":1,"api":"https://cms.melvito.example/api.php/provide/vod/","searchable":1}]}""".byteInputStream(),
        )
        // The document picker answers as the system does: RESULT_OK with the document's content Uri as data.
        val registry = object : ActivityResultRegistry() {
            // Each launch through this registry answers at once with the document's Uri, without
            // starting any activity.
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, Activity.RESULT_OK, Intent().setData(picked))
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        // The sheet is composed under this owner, so its file launcher registers with the registry
        // above.
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { ImportSheet(catalog) } }
        compose.onNodeWithText(text(R.string.choose_file)).performClick()
        until { catalog.draft != null }
        compose.onNodeWithText("测试影视").assertExists()
    }
}
