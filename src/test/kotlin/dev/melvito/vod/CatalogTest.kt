/*
 * Checks the parsing in Catalog and ConfigDecoder on inline documents, with no network involved. A
 * config becomes one Site per sites entry: relative addresses are resolved against the config
 * address, and faults are marked as issues. A repository index becomes named config URLs. CMS JSON
 * answers become movies, lines, episodes and categories.
 */
package dev.melvito.vod

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Config documents becoming the sites the import preview shows, and CMS answers becoming pages. */
class CatalogTest {
    private val address = "https://conf.example.org/tv/config.json"
    /**
     * The comment line, the duplicate key cms, a key with ~, an unknown type 0, a LAN address, an
     * entry with no rule file and a non-object entry each exercise one of the cases checked below.
     */
    private val config = """
        // comments are allowed
        {"spider": "./jar/spider.jar;md5;abc",
         "sites": [
          {"key": "cms", "name": "CMS", "type": 1, "api": "https://cms.example.org/api.php/provide/vod/", "searchable": 1},
          {"key": "js", "name": "JS", "type": 3, "api": "./drpy2.min.js", "ext": "./js/rule.js", "searchable": 0},
          {"key": "jar", "name": "Jar", "type": 3, "api": "csp_Demo", "ext": {"a": 1}},
          {"key": "bili", "name": "Bili", "type": 3, "api": "csp_Bilibili", "ext": "./bili.json"},
          {"key": "cms", "name": "Again", "type": 1, "api": "https://cms.example.org/"},
          {"key": "a~b", "name": "Tilde", "type": 1, "api": "https://cms.example.org/"},
          {"key": "xml", "name": "Xml", "type": 0, "api": "https://cms.example.org/xml"},
          {"key": "lan", "name": "Lan", "type": 1, "api": "http://192.168.1.2/api.php"},
          {"key": "norule", "type": 3, "api": "./drpy2.min.js"},
          "not an object"
         ]}
    """.trimIndent()

    @Test
    fun configBecomesSitesWithIssues() {
        val sites = Catalog.sites(config, false, address)
        // Ten entries in, ten sites out: faulty entries stay in the list, marked with an issue.
        assertEquals(10, sites.size)
        val (cms, js, jar, bili) = sites
        assertEquals(Site("cms", "CMS", "https://cms.example.org/api.php/provide/vod/", true, null, SiteKind.CMS, ""), cms)
        assertEquals(SiteKind.JS, js.kind)
        assertFalse(js.searchable)
        // A JS site's ext joins its resolved api and its resolved ext with a newline.
        assertEquals("https://conf.example.org/tv/drpy2.min.js\nhttps://conf.example.org/tv/js/rule.js", js.ext)
        assertEquals(null, jar.issue)
        // A jar site's ext joins the resolved spider, the api class and the ext object written
        // back as JSON, one per line.
        assertEquals("https://conf.example.org/tv/jar/spider.jar;md5;abc\ncsp_Demo\n{\"a\":1}", jar.ext)
        assertEquals(SiteKind.BILI, bili.kind)
        assertTrue(bili.usesRuleFile)
        assertEquals("https://conf.example.org/tv/bili.json", bili.ext)
        // In order: the second cms (KEY), a~b (KEY), type 0 (TYPE), the 192.168 address (ADDRESS),
        // norule (RULE) and the string entry (FORM).
        assertEquals(
            listOf(SiteIssue.KEY, SiteIssue.KEY, SiteIssue.TYPE, SiteIssue.ADDRESS, SiteIssue.RULE, SiteIssue.FORM),
            sites.drop(4).map { it.issue },
        )
        // Every listed key stays unique, so the preview's lists can key by it.
        assertEquals(sites.size, sites.map { it.key }.toSet().size)
        // The same document gives the same sites on every refresh.
        assertEquals(sites, Catalog.sites(config, false, address))
    }

    @Test
    fun fileImportCannotResolveRelativeAddresses() {
        val file = """{"sites":[{"key":"js","name":"JS","type":3,"api":"./drpy2.min.js","ext":"./a.js"}]}"""
        // Without a config address the relative api cannot be resolved, which gives ADDRESS.
        assertEquals(SiteIssue.ADDRESS, Catalog.sites(file, false).single().issue)
    }

    @Test(expected = IllegalArgumentException::class)
    fun documentWithoutSitesIsNoConfig() {
        Catalog.sites("""{"urls":[]}""", false)
    }

    @Test
    fun repositoryIndexListsConfigs() {
        // One is resolved against the address, and the blank name falls back to the host
        // b.example.org. Dup points at the same URL as One and Lan at a 10.x address, and neither
        // of those two is kept.
        val index = """{"urls":[{"name":"One","url":"./one.json"},{"name":"","url":"https://b.example.org/two.json"},
            {"name":"Dup","url":"https://conf.example.org/tv/one.json"},{"name":"Lan","url":"http://10.0.0.1/x.json"}]}"""
        assertEquals(
            listOf("One" to "https://conf.example.org/tv/one.json", "b.example.org" to "https://b.example.org/two.json"),
            ConfigDecoder.repositories(index, address),
        )
        assertTrue(ConfigDecoder.repositories(config, address).isEmpty())
        // normalize trims the input, lower-cases the host and adds https when no scheme is given.
        assertEquals("https://conf.example.org/a?b=1", ConfigDecoder.normalize("  CONF.example.org/a?b=1 "))
        // Other schemes give an empty string.
        assertEquals("", ConfigDecoder.normalize("ftp://x/y"))
    }

    /**
     * vod_id 12.0 must come out as 12, and HTML in vod_content is stripped and unescaped. $$$
     * separates the lines in vod_play_from and vod_play_url, # separates episodes and $ splits
     * each title from its URL.
     */
    private val detail = """{"page":"1","pagecount":3,"list":[{"vod_id":12.0,"vod_name":"Show","vod_pic":"https://img.example.org/p.jpg",
        "vod_remarks":"HD","vod_year":2024,"vod_content":"<p>Plot &amp; more</p>","vod_play_from":"hls$$${'$'}page",
        "vod_play_url":"第1集${'$'}https://v.example.org/1.m3u8#第2集${'$'}https://v.example.org/2.m3u8$$${'$'}EP1${'$'}https://play.example.org/1.html"}]}"""

    @Test
    fun cmsDetailBecomesMovieWithLines() {
        // Page 1 of pagecount 3, so there are more pages.
        val page = Catalog.movies(detail, 1, false, true)
        assertTrue(page.hasMore)
        val movie = page.movies.single()
        assertEquals(Movie("12", "Show", "2024", "https://img.example.org/p.jpg", "HD", "Plot & more", movie.lines), movie)
        assertEquals(listOf("hls", "page"), movie.lines.map { it.name })
        assertEquals(Episode("第2集", "https://v.example.org/2.m3u8", false), movie.lines[0].episodes[1])
        // A play page is resolved (sniffed), not played as is.
        assertTrue(movie.lines[1].episodes.single().resolve)
        // With the last argument false, no lines are built.
        assertTrue(Catalog.movies(detail, 1, false, false).movies.single().lines.isEmpty())
        assertFalse(Catalog.movies(detail, 3, false, false).hasMore)
        // A numeric type_id becomes text, a missing type_name falls back to the id, and an entry
        // without type_id is dropped.
        assertEquals(
            listOf(Category("1", "Movies"), Category("2", "2")),
            Catalog.categories("""{"class":[{"type_id":1,"type_name":"Movies"},{"type_id":"2"},{"type_name":"none"}]}"""),
        )
        // Input that is not JSON fails with JSONException.
        assertTrue(runCatching { Catalog.movies("<html>", 1, false, true) }.exceptionOrNull() is JSONException)
        assertNull(Catalog.categories("{}").firstOrNull())
    }
}
