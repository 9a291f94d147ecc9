package dev.melvito.player

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.melvito.plugin.SpiderProvider
import dev.melvito.vod.SiteKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A jar site of config.json (csp_Demo) through SpiderPlugin and the plugin stand-in
 * (stubs/plugin), against the stand-ins of stubs/up.
 */
@RunWith(RobolectricTestRunner::class)
class JarSiteTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The plugin app as installed: its package and its provider. */
    private fun installPlugin() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = SpiderPlugin.PACKAGE })
        Robolectric.buildContentProvider(SpiderProvider::class.java).create("${SpiderPlugin.PACKAGE}.spider")
    }

    private fun importConfig(model: CatalogModel) {
        waitUntil { !model.restoring }
        model.beginImport()
        model.preview("https://conf.melvito.example/config.json")
        waitUntil { model.draft != null }
        // Script sources are left out: their sandbox service is not part of this test.
        model.draft!!.sites.filter { it.kind == SiteKind.JS && it.key in model.checked }.forEach { model.toggle(it.key) }
        // A jar source starts out unchecked until its address is allowed; the user ticks it.
        model.draft!!.sites.filter { it.kind == SiteKind.JAR && it.key !in model.checked }.forEach { model.toggle(it.key) }
        model.confirm()
        waitUntil { model.configs.isNotEmpty() }
    }

    @Test fun jarSiteListsDetailsAndPlays() {
        installPlugin()
        val model = CatalogModel(app)
        importConfig(model)
        val jar = model.configs.single().sites.single { it.kind == SiteKind.JAR }
        model.acceptJars(listOf(jar.jarAddress))
        model.browse(jar.key)
        waitUntil { model.library?.busy == false }
        val shelf = model.library!!
        assertEquals(null, shelf.error)
        assertTrue(shelf.movies.any { it.name == "星际旅人" })

        model.detail(jar, shelf.movies.first { it.name == "星际旅人" })
        waitUntil { model.selected?.movie?.lines?.isNotEmpty() == true }
        val episode = model.selected!!.movie.lines.first().episodes.first()
        val resolved = runBlocking { model.io.resolve(jar, episode) }
        assertEquals("https://media.melvito.example/hls/ep1/index.m3u8", resolved?.url)
    }

    @Test fun missingPluginIsAPluginFailure() {
        val model = CatalogModel(app)
        importConfig(model)
        val jar = model.configs.single().sites.single { it.kind == SiteKind.JAR }
        model.io.jarAllowed = { true }
        // Without the plugin app the call fails as a plugin failure.
        val missing = runCatching { runBlocking { model.io.page(jar, "", 1) } }.exceptionOrNull() as Exception
        assertEquals("plugin", CatalogModel.failure(missing))
    }
}
