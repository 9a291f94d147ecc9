/*
 * Starts a JDK HttpServer on a free loopback port whose one handler records each request and
 * answers by path with canned CMS or Bilibili JSON, or with status 404 and an empty body for any
 * other path. The fetcher points the Bilibili API host at that server and copies the engine's
 * headers onto each connection, so Engines.create runs end to end with no outside network. Each
 * test gets its own server through the initializer, and stop shuts it down after the test.
 */
package dev.melvito.vod

import android.net.Uri
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The built-in engines over a small local server: a CMS vod API and the Bilibili web API (the test's
 * fetcher sends api.bilibili.com requests to it, with their headers). Robolectric for Media3's DASH parser.
 */
@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    /**
     * The handler runs on a server thread while the test reads on its own thread, hence the
     * synchronized list; each pair is the request URI as sent (path and query, no host) and its
     * Referer, or "" if it had none.
     */
    private val seen = Collections.synchronizedList(ArrayList<Pair<String, String>>())
    /**
     * Port 0 lets the OS choose a free port, and start() in the initializer means the server is
     * already listening before any test body runs.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            seen += ex.requestURI.toString() to ex.requestHeaders.getFirst("Referer").orEmpty()
            val body = when (ex.requestURI.path) {
                "/vod" -> cms(q)
                "/x/web-interface/popular" -> """{"code":0,"data":{"no_more":false,"list":[{"bvid":"BV1","title":"Hot","pic":"//i0.example.org/a.jpg","pubdate":1700000000,"owner":{"name":"up"}}]}}"""
                "/x/web-interface/search/type" -> """{"code":0,"data":{"numPages":1,"result":[{"bvid":"BV2","title":"<em class=\"keyword\">Cat</em> video","description":"d"}]}}"""
                "/x/web-interface/view" -> if (q["bvid"] == "BV2") """{"code":0,"data":{"bvid":"BV2","title":"Cat video","pages":[{"cid":7,"page":1,"part":"Intro"}]}}""" else """{"code":-404,"message":"gone"}"""
                "/x/player/playurl" -> """{"code":0,"data":{"dash":{"duration":4,"minBufferTime":1.5,
                    "video":[{"id":80,"baseUrl":"https://up.example.org/v.m4s?a=1&b=2","bandwidth":500000,"mimeType":"video/mp4","codecs":"avc1.64001F","width":320,"height":180,"frameRate":"25","segment_base":{"initialization":"0-900","index_range":"901-1000"}}],
                    "audio":[{"id":30280,"baseUrl":"https://up.example.org/a.m4s","bandwidth":64000,"mimeType":"audio/mp4","codecs":"mp4a.40.2","segment_base":{"initialization":"0-700","index_range":"701-800"}}]}}}"""
                else -> ""
            }.toByteArray()
            // An unmatched path gets 404, which makes getInputStream in the fetcher throw.
            ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong().coerceAtLeast(1))
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val local = "http://127.0.0.1:${server.address.port}"

    private val fetcher = Fetcher { url, headers ->
        val c = URL(url.replace("https://api.bilibili.com", local)).openConnection()
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        // The bytes are decoded with the platform charset; every canned body is ASCII.
        c.getInputStream().use { String(it.readBytes()) }
    }

    /**
     * Imitates a vod API. ac=list gives one category. Any other ac lists Alpha (id 1) and Beta (id
     * 2), filtered by exact ids, by t (compared with the id) and by exact name wd. pagecount is
     * fixed at 2, so page 1 has more.
     */
    private fun cms(q: Map<String, String>): String {
        if (q["ac"] == "list") return """{"class":[{"type_id":1,"type_name":"Movies"}]}"""
        val ids = q["ids"]
        val all = listOf("1" to "Alpha", "2" to "Beta").filter { (id, name) ->
            (ids == null || id == ids) && (q["t"] == null || id == q["t"]) && (q["wd"] == null || name == q["wd"])
        }
        val list = all.joinToString(",") { (id, name) ->
            """{"vod_id":$id,"vod_name":"$name","vod_play_from":"a","vod_play_url":"1${'$'}https://v.example.org/$id.m3u8"}"""
        }
        return """{"page":${q["pg"] ?: 1},"pagecount":2,"list":[$list]}"""
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun cmsSiteServesHomeCategorySearchAndDetail() {
        // The site URL carries its own ac=x&pg=9. The check on seen below shows that the engine's
        // request has exactly ac=detail&pg=2&t=1, so those site parameters do not survive into it.
        val engine = Engines.create(Site("c", "C", "$local/vod?ac=x&pg=9", true, null, SiteKind.CMS, ""), fetcher, false)
        assertEquals(listOf(Category("1", "Movies")), engine.categories())
        val home = engine.browse(1)
        assertEquals(listOf("Alpha", "Beta"), home.movies.map { it.name })
        assertTrue(home.hasMore)
        // Category "1" is sent as t=1, which keeps only Alpha.
        assertEquals(listOf("1"), engine.browse(2, "1").movies.map { it.id })
        assertEquals(listOf("2"), engine.search("Beta", 1).movies.map { it.id })
        val movie = engine.detail("2")!!
        assertEquals(Episode("1", "https://v.example.org/2.m3u8", false), movie.lines.single().episodes.single())
        // ids=3 matches nothing, so the list is empty and detail gives null.
        assertNull(engine.detail("3"))
        assertTrue(seen.any { it.first.endsWith("/vod?ac=detail&pg=2&t=1") })
    }

    @Test
    fun biliStreamResolvesToDashDataUrl() {
        val engine = Engines.create(Site("b", "B", "csp_Bili", true, null, SiteKind.BILI, ""), fetcher, false)
        val hot = engine.browse(1)
        // The protocol-relative pic gains "https:", and the Unix-seconds pubdate becomes the year
        // "2023".
        assertEquals(Movie("BV1", "Hot", "2023", "https://i0.example.org/a.jpg", "up", "", emptyList()), hot.movies.single())
        // hasMore follows no_more being false.
        assertTrue(hot.hasMore)
        // The <em> highlight markup in the search title is stripped.
        assertEquals("Cat video", engine.search("cat", 1).movies.single().name)
        assertNull(engine.detail("BV404"))
        val episode = engine.detail("BV2")!!.lines.single().episodes.single()
        // The episode address packs the bvid and the page's cid, and the page's part title becomes
        // the episode name.
        assertEquals(Episode("Intro", "bili:BV2:7", true), episode)
        // An address that is not in the bili: form is not resolved.
        assertNull(engine.stream("https://example.org/x"))
        val resolved = engine.stream(episode.url)!!
        assertEquals("https://www.bilibili.com/", resolved.headers["Referer"])
        assertNotNull(resolved.headers["User-Agent"])
        // The resolved url is a data URL carrying the MPD, and fromDataUrl decodes it back to XML.
        val mpd = BiliDash.fromDataUrl(resolved.url)!!
        // The player parses it as PlaybackModel does.
        val period = DashManifestParser().parse(Uri.parse("https://www.bilibili.com/"), mpd.byteInputStream()).getPeriod(0)
        // The two adaptation sets are the one video stream and the one audio stream.
        assertEquals(2, period.adaptationSets.size)
        val video = period.adaptationSets[0].representations.single()
        // The '&' in the base URL survives XML escaping and parsing.
        assertEquals("https://up.example.org/v.m4s?a=1&b=2", video.baseUrls.single().url)
        assertEquals(320, video.format.width)
        // Every request except the CMS ones carried the Bilibili Referer, so the engine sends it
        // on the API calls as well as on playback.
        assertTrue(seen.all { it.second == "https://www.bilibili.com/" || it.first.startsWith("/vod") })
        // Malformed base64 gives null instead of throwing.
        assertNull(BiliDash.fromDataUrl("data:application/dash+xml;base64,@@@"))
        assertNull(BiliDash.fromDataUrl(URI("https://example.org/a.mpd").toString()))
    }
}
