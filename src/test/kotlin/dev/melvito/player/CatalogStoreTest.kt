/*
 * Checks that configs saved through CatalogModel are read back by a second model built on the same
 * Application, and that a saved list that can't be parsed is flagged without being overwritten.
 * Each test builds a model and waits for its restore to end. It then drives imports through
 * beginImport, preview, toggle and confirm, pumping the main looper while it waits so the model's
 * coroutines can resume.
 */
package dev.melvito.player

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.melvito.vod.SiteKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Saved configs (CatalogModel through SourceStore), against the stand-ins of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class CatalogStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls the condition and runs the main looper's queued tasks between checks. Fails with
     * "timed out" once 30 s have passed.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun import(model: CatalogModel, address: String) {
        model.beginImport()
        model.preview(address)
        waitUntil { model.draft != null }
        // Script sources are left out: their sandbox service is not part of this test.
        model.draft!!.sites.filter { it.kind == SiteKind.JS && it.key in model.checked }.forEach { model.toggle(it.key) }
        // The config count is taken before confirm, so the wait ends only once this import has
        // been added, not on a config saved earlier.
        val before = model.configs.size
        model.confirm()
        waitUntil { model.configs.size > before }
    }

    @Test fun importedConfigsSurviveARestart() {
        val first = CatalogModel(app)
        waitUntil { !first.restoring }
        import(first, "https://conf.melvito.example/config.json")
        import(first, "https://conf.melvito.example/config2.json")
        // Holds both configs in the order the model lists them. After the first is removed, the
        // restarted model must list exactly the rest.
        val saved = first.configs
        first.removeConfig(saved.first().id)
        waitUntil { first.configs.size == 1 }

        val again = CatalogModel(app)
        waitUntil { !again.restoring }
        assertEquals(saved.drop(1), again.configs)
        // The second config's sources carry its id in their keys in the merged list.
        assertTrue(again.subscription!!.sites.all { it.key.startsWith("${saved[1].id}~") })
    }

    @Test fun anUnreadableStoreIsReportedNotEmptied() {
        val prefs = app.getSharedPreferences("source_store_v1", 0)
        // The stored JSON stops in the middle of an object, so the restore can't parse it.
        prefs.edit().putString("configs", "[{\"id\":1").commit()
        val model = CatalogModel(app)
        waitUntil { !model.restoring }
        assertTrue(model.restoreError)
        // The value must be unchanged after the restore, so the unreadable list was not replaced
        // with an empty one.
        assertEquals("[{\"id\":1", prefs.getString("configs", null))
    }
}
