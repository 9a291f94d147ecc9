/*
 * Checks how ConfigEditor.diff sorts a fresh listing of a saved config's sources into added,
 * removed and broken ones. diff is called twice on the same editor, so the second call sees what
 * the first one recorded.
 */
package dev.melvito.player

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.melvito.vod.Site
import dev.melvito.vod.SiteIssue
import dev.melvito.vod.SiteKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update summary rules of ConfigEditor.diff. */
@RunWith(RobolectricTestRunner::class)
class ConfigEditorTest {
    private val editor = CatalogModel(ApplicationProvider.getApplicationContext<Application>()).editor

    private fun site(key: String, issue: SiteIssue? = null) =
        Site(key, key, "https://cms.melvito.example/$key/", true, issue, SiteKind.CMS, "")

    @Test fun sourcesLeftOutAtImportAreNotNewAndLaterOnesAre() {
        val saved = Subscription("c", "https://conf.melvito.example/config.json", listOf(site("a"), site("b")), 7)
        // The first read seeds the switched-off set with the listed sources the config lacks.
        val first = editor.diff(saved, listOf(site("a"), site("c"), site("d", SiteIssue.RULE)))
        assertEquals(emptyList<Site>(), first.added)
        assertEquals(listOf("b"), first.removed.map { it.key })

        // Here e is the only key not seen in either earlier set, a now carries an issue, and b is
        // listed again, so nothing counts as removed.
        val later = editor.diff(saved, listOf(site("a", SiteIssue.RULE), site("b"), site("c"), site("e")))
        assertEquals(listOf("e"), later.added.map { it.key })
        assertEquals(listOf("a"), later.broken.map { it.key })
        assertEquals(emptyList<Site>(), later.removed)
    }
}
