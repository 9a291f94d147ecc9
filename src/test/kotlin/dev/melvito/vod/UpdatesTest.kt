/*
 * Feeds Updates hand-built JSON manifests that are resolved against base. parse must resolve the
 * relative url and refuse an entry with a non-hex sha256, a plain-http url, a zero size or an
 * empty package. newer and required compare an installed version code with the release's
 * versionCode and minVersionCode, and checkDue decides when an automatic check is owed.
 */
package dev.melvito.vod

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatesTest {
    private val base = "https://dl.example.org/android/stable.json"
    /**
     * 32 repeats of "ab" make 64 hex characters, the length of a SHA-256 digest.
     */
    private val hash = "ab".repeat(32)

    /**
     * extra is spliced in before the closing brace to add fields such as minVersionCode.
     */
    private fun release(pkg: String = "dev.melvito.player", url: String = "player-21.apk", sha: String = hash, size: Int = 1000, extra: String = "") =
        """{"package":"$pkg","versionCode":21,"url":"$url","sha256":"$sha","size":$size$extra}"""

    @Test
    fun newerReleaseIsOffered() {
        val m = Updates.parse("""{"app":${release(extra = ",\"minVersionCode\":20")},"plugin":${release("dev.melvito.plugin")}}""", base)!!
        // "player-21.apk" resolves against the directory of base, and the trailing 20 is
        // minVersionCode.
        assertEquals(UpdateRelease("dev.melvito.player", 21, "https://dl.example.org/android/player-21.apk", hash, 1000, 20), m.app)
        assertEquals("dev.melvito.plugin", m.plugin?.packageName)
        assertTrue(Updates.newer(20, m.app))
        assertFalse(Updates.newer(21, m.app))
        // An update is required only below minVersionCode: 19 < 20 is required, and 20 is not.
        assertTrue(Updates.required(19, m.app))
        assertFalse(Updates.required(20, m.app))
    }

    @Test
    fun malformedManifestsAreRefused() {
        for (bad in listOf(
            "not json", "{}", """{"app":${release(sha = "xyz")}}""", """{"app":${release(url = "http://dl.example.org/a.apk")}}""",
            """{"app":${release(size = 0)}}""", """{"app":${release(pkg = "")}}""",
        )) {
            assertNull(bad, Updates.parse(bad, base))
        }
        // A bad plugin entry is dropped; the app entry stays.
        assertNull(Updates.parse("""{"app":${release()},"plugin":${release(sha = "1")}}""", base)!!.plugin)
    }

    @Test
    fun checksRunDailyWhenAutomatic() {
        val day = 24L * 3_600_000
        // With automatic checks off, no check is due even two days after the last one.
        assertFalse(Updates.checkDue(false, 0, day * 2))
        assertFalse(Updates.checkDue(true, day, day + 1000))
        assertTrue(Updates.checkDue(true, day, day * 2))
        // A clock earlier than the last check counts as due, so a clock set back does not stall
        // checks.
        assertTrue(Updates.checkDue(true, day, day - 1))
    }
}
