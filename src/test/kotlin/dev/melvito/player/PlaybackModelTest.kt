/*
 * Plays episodes and links through a PlaybackModel built on the application context, then checks
 * what the model exposes: input kind, session, tracks, notices and player settings. loaded drives
 * the main looper until the player has tracks or an issue, because the model's player callbacks
 * run only when that looper is idled. A second model opening the same show reveals which settings
 * are kept per show. Each model is left after use.
 */
package dev.melvito.player

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Movie
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlinx.coroutines.awaitCancellation

/** Playback through PlaybackModel against the stand-ins of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class PlaybackModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val model = PlaybackModel(app)
    private val site = Site("cms:test", "Test", "https://cms.melvito.example/api.php/provide/vod/", true, null, SiteKind.CMS, "")

    /**
     * Leaves playback after each test, whatever the test's outcome.
     */
    @After fun leave() = model.leave()

    private companion object {
        const val HLS1 = "https://media.melvito.example/hls/ep1/index.m3u8"
        const val HLS2 = "https://media.melvito.example/hls/ep2/index.m3u8"
    }

    /** Runs the main looper until the model has loaded tracks or failed. */
    private fun loaded() {
        // Each pass idles the main looper and then sleeps 20 ms so loading on other threads can
        // move on. The loop gives up after 20 s, and the asserts then report which case ended it.
        val end = System.currentTimeMillis() + 20_000
        while (model.tracks.groups.isEmpty() && model.issue == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(model.issue)
        assertTrue(model.tracks.groups.isNotEmpty())
    }

    /**
     * Builds one line named line, whose episodes are titled 1, 2, … in the order of the URLs.
     */
    private fun movie(vararg urls: String) =
        Movie("m1", "Show", "", "", "", "", listOf(Line("line", urls.mapIndexed { i, u -> Episode("${i + 1}", u) })))

    @Test fun nextEpisodeStarts() {
        assertTrue(model.play(site, movie(HLS1, HLS2), 0, 0))
        assertEquals(InputKind.VOD_HLS, model.kind)
        loaded()
        model.next()
        // next moves the session from index 0 to the second episode.
        assertEquals(1, model.session!!.index)
        loaded()
    }

    @Test fun introSkippedByShowRule() {
        model.play(site, movie(HLS1), 0, 0)
        model.updateRule(SkipRule(introMs = 2_000))
        // Paused from the controls, so the position stays at 0 until the player is ready.
        model.player!!.pause()
        loaded()
        // Small clock steps: the first tick comes at 500 ms, well inside the 30 s first-frame deadline.
        val end = System.currentTimeMillis() + 20_000
        while (model.notice?.kind != NoticeKind.INTRO_SKIPPED && model.issue == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertNull(model.issue)
        // The notice records that the skip started from position 0, and the player landed at the
        // rule's 2000 ms.
        assertEquals(0L, model.notice!!.ms)
        assertEquals(2_000L, model.player!!.currentPosition)
        // A new model opening another episode of the same show reads the saved rule back; that
        // model is left inside run so its player is released.
        assertEquals(SkipRule(2_000), PlaybackModel(app).run { play(site, movie(HLS2), 0, 0); rule.also { leave() } })
    }

    @Test fun speedAndCapKept() {
        model.play(site, movie(HLS1), 0, 0)
        loaded()
        model.changeSpeed(1.5f)
        model.setVideoCap(360)
        assertEquals(1.5f, model.player!!.playbackParameters.speed)
        assertEquals(360, model.player!!.trackSelectionParameters.maxVideoHeight)
        // A portrait video's shorter side is its width, so that is what the cap bounds.
        model.openLink("https://media.melvito.example/mp4/portrait.mp4")
        loaded()
        model.setVideoCap(180)
        assertEquals(180, model.player!!.trackSelectionParameters.maxVideoWidth)
        // Another open of the show takes its speed back.
        assertEquals(1.5f, PlaybackModel(app).run { play(site, movie(HLS2), 0, 0); speed.also { leave() } })
    }

    @Test fun mp4LinkPlays() {
        // Opened while an episode still resolves, the link ends that resolving.
        model.resolver = { _, _ -> awaitCancellation() }
        val page = Episode("1", "https://media.melvito.example/page.html", resolve = true)
        assertTrue(model.play(site, Movie("m1", "Show", "", "", "", "", listOf(Line("line", listOf(page)))), 0, 0))
        assertTrue(model.resolving)
        // Spaces around the link do not stop it from being accepted.
        assertTrue(model.openLink(" https://media.melvito.example/mp4/clip.mp4 "))
        assertFalse(model.resolving)
        assertEquals(InputKind.WEB_MP4, model.kind)
        loaded()
    }

    @Test fun unplayableEpisodeRefused() {
        // A page URL in an episode built by movie is refused: play returns false and no session is
        // opened.
        assertFalse(model.play(site, movie("https://media.melvito.example/page.html"), 0, 0))
        assertNull(model.session)
    }

    @Test fun shareFilePlaysThroughSmb() {
        // Shares.get returns the process's one Shares, which is why the saved share is removed at
        // the end.
        val shares = Shares.get(app)
        val share = Share("smbplay", ShareKind.SMB, "Public", "smb://198.51.100.2/public")
        shares.save(share)
        // single fails unless the folder lists exactly one file.
        val file = shares.client(share).list("Paper Moon Station (2018)").single()
        val movie = shares.movie(share, "Paper Moon Station (2018)", file)
        assertTrue(model.play(share.site, movie, 0, 0))
        assertEquals(InputKind.SHARE, model.kind)
        loaded()
        shares.remove(share)
    }
}
