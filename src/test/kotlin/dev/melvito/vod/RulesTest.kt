/*
 * Checks pure rules with no network. MediaRules decides whether a URL or a resolved address may be
 * fetched, with a fixture mode that admits loopback on port 8787 but not on 8788 or 443; it also
 * classifies media entries and play pages. Web.absolute resolves relative references, and Matching
 * compares titles and maps episode positions across sites.
 */
package dev.melvito.vod

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The media/network policy, URL joining and show matching the catalogue and player rest on. */
class RulesTest {
    @Test
    fun mediaRulesRefuseNonPublicAddresses() {
        assertTrue(MediaRules.resourceAllowed("https://cdn.example.org/a.m3u8", false))
        // A public literal address passes, and a non-default port alone does not cause refusal.
        assertTrue(MediaRules.resourceAllowed("http://203.0.113.9:8080/api", false))
        for (url in listOf(
            "http://127.0.0.1:8787/x", "http://192.168.1.1/", "http://10.1.2.3/", "http://172.20.0.1/",
            "http://169.254.169.254/latest", "http://[::1]/", "http://[fe80::1]/", "http://[::ffff:10.0.0.1]/",
            "http://100.64.0.1/", "http://0.0.0.0/", "ftp://example.org/a", "file:///etc/passwd",
            "data:text/plain,x", "https://example.org/a\nb", "not a url",
        )) {
            // The URL is the assertion message, so a failure names the case.
            assertFalse(url, MediaRules.resourceAllowed(url, false))
        }
        // The fixture loopback passes only in fixture mode, and only on its port.
        assertTrue(MediaRules.resourceAllowed("http://127.0.0.1:8787/x", true))
        assertFalse(MediaRules.resourceAllowed("http://127.0.0.1:8788/x", true))
        val loopback = InetAddress.getByName("127.0.0.1")
        assertTrue(MediaRules.addressAllowed(loopback, 8787, true))
        assertFalse(MediaRules.addressAllowed(loopback, 443, true))
        // The unspecified IPv6 address "::" is refused even on port 443.
        assertFalse(MediaRules.addressAllowed(InetAddress.getByName("::"), 443, false))
        assertTrue(MediaRules.addressAllowed(InetAddress.getByName("198.51.100.2"), 443, false))
        // A loopback /proxy address counts as the plugin proxy on port 9978 but not on 8080.
        assertTrue(MediaRules.pluginProxy("http://127.0.0.1:9978/proxy?do=x"))
        assertFalse(MediaRules.pluginProxy("http://127.0.0.1:8080/proxy"))
    }

    @Test
    fun entriesAndPlayPages() {
        // The extension is matched case-insensitively and the query is ignored.
        assertEquals(MediaKind.HLS, MediaRules.entry("https://v.example.org/a/INDEX.M3U8?t=1", false))
        assertEquals(MediaKind.MP4, MediaRules.entry("https://v.example.org/a.mp4", false))
        // A media extension does not help a private host or a relative address; both give null.
        assertNull(MediaRules.entry("https://192.168.0.2/a.mp4", false))
        assertNull(MediaRules.entry("a.mp4", false))
        assertTrue(MediaRules.playPage("https://play.example.org/1.html", false))
        assertFalse(MediaRules.playPage("https://v.example.org/a.m3u8", false))
        assertTrue(MediaRules.official("https://www.bilibili.com/video/BV1"))
        // A host that merely ends in "bilibili.com" without a dot boundary is not official.
        assertFalse(MediaRules.official("https://notbilibili.com/"))
    }

    @Test
    fun webAbsoluteJoinsOrGivesEmpty() {
        val base = "https://h.example.org/lib/drpy2.min.js"
        // The base is a file, so "./" resolves in its directory, "../" goes up one level, and "//"
        // keeps only the base's scheme.
        assertEquals("https://h.example.org/lib/x.js", Web.absolute(base, "./x.js"))
        assertEquals("https://h.example.org/y.js", Web.absolute(base, "../y.js"))
        assertEquals("https://o.example.org/z", Web.absolute(base, "//o.example.org/z"))
        // A base with no scheme, or an empty base, gives "" instead of throwing.
        assertEquals("", Web.absolute("drpy2", "./x.js"))
        assertEquals("", Web.absolute("", "x"))
    }

    @Test
    fun matchingPairsShowsAcrossSites() {
        // A bracketed year, even in full-width brackets, and a language tag do not stop a match.
        assertTrue(Matching.sameShow("狂飙（2023）", "狂飙 国语版"))
        assertTrue(Matching.sameShow("The Office (US) [1080p]", "the office us"))
        // Season numbers written as Chinese numerals or digits compare equal, while different
        // seasons never pair.
        assertTrue(Matching.sameShow("黑镜 第二季", "黑镜第2季"))
        assertFalse(Matching.sameShow("黑镜 第一季", "黑镜 第二季"))
        // There is no plural folding: "Cats" and "Cat" differ, and two empty titles do not match.
        assertFalse(Matching.sameShow("Cats", "Cat"))
        assertFalse(Matching.sameShow("", ""))
        assertEquals("1917", Matching.showKey("1917"))
        val other = listOf("第01集", "第02集", "第03集")
        // The number in each name is found whatever its form: EP2 is episode 2, which is index 1
        // in the other list, and 第三集 is 3, which is index 2.
        assertEquals(1, Matching.episodeIndex("EP2", 1, 2, other))
        assertEquals(2, Matching.episodeIndex("第三集", 0, 1, other))
        // A single feature-type entry pairs with the other site's only entry.
        assertEquals(0, Matching.episodeIndex("正片", 0, 1, listOf("HD")))
        // Episode 9 is not in a three-episode list, and an empty list has nothing to map to, so
        // both give null.
        assertNull(Matching.episodeIndex("第9集", 8, 9, other))
        assertNull(Matching.episodeIndex("1", 0, 1, emptyList()))
    }
}
