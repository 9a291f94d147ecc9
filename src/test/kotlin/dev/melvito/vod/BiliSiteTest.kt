package dev.melvito.vod

import dev.melvito.player.CatalogIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Bilibili site of the stand-in config, through CatalogIO as the app joins it: its categories from
 * the ext, a search, the detail and an episode that resolves to a DASH data URL (stubs/up).
 */
@RunWith(RobolectricTestRunner::class)
class BiliSiteTest {
    @Test
    fun biliEpisodeResolvesToDash() = runBlocking {
        val io = CatalogIO()
        val bili = io.preview("https://conf.melvito.example/config.json").single { it.kind == SiteKind.BILI }
        assertEquals(listOf("动画", "港口"), io.categories(bili).map { it.name })
        val hit = io.page(bili, word = "Harbor").movies.single()
        val movie = io.page(bili, id = hit.id).movies.single()
        assertEquals(listOf("花絮一", "花絮二"), movie.lines.single().episodes.map { it.title })
        val episode = movie.lines.single().episodes[1]
        val resolved = io.resolve(bili, episode)!!
        assertNotNull(BiliDash.fromDataUrl(resolved.url))
        assertEquals("https://www.bilibili.com/", resolved.headers["Referer"])
        assertTrue(io.plays(bili, episode))
    }
}
