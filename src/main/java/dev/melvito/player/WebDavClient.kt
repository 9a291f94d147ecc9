/*
 * Lists, streams and reads files on a WebDAV share through one OkHttp client, built by
 * scopedClient from the base URL, that adds basic auth when a user name is set. list sends a Depth
 * 1 PROPFIND for a folder, parse turns the XML reply into href, folder-flag and size triples, and
 * list rebuilds each entry's path from the requested path. media and read build file URLs with the
 * same url helper, and close cancels calls and evicts pooled connections.
 */
package dev.melvito.player

import android.net.Uri
import android.util.Xml

import androidx.media3.datasource.okhttp.OkHttpDataSource

import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.xmlpull.v1.XmlPullParser

/**
 * WebDAV share client. Uses HTTP basic auth when a user is set. [url] composes
 * base + path itself, and the hrefs returned by [list] are only used for their
 * names: each entry's path is built from the requested path and that name.
 */
class WebDavClient(private val share: Share) : ShareClient {

    private val base = (share.address.trimEnd('/') + "/").toHttpUrl()

    private val client = scopedClient(base) { req ->
        if (share.user.isNotEmpty()) req.header("Authorization",
            Credentials.basic(share.user, share.password, Charsets.UTF_8))
    }

    /**
     * Each non-empty slash-separated part becomes one encoded segment, so "a//b/" gives base +
     * a/b; folder adds an empty segment, i.e. a trailing slash, so "a/b" gives base + a/b/.
     */
    private fun url(path: String, folder: Boolean = false): HttpUrl {
        val b = base.newBuilder()
        path.split('/').filter { it.isNotEmpty() }.forEach { b.addPathSegment(it) }
        if (folder) b.addPathSegment("")
        return b.build()
    }

    override fun list(path: String): List<ShareEntry> {
        val req = Request.Builder().url(url(path, folder = true))
            .method("PROPFIND", """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/><d:displayname/></d:prop></d:propfind>"""
                .toRequestBody("application/xml".toMediaType()))
            .header("Depth", "1").build()
        // The reply is read with an 8 MiB limit passed to bytes.
        val xml = bytes(client, req, 8L * 1024 * 1024).toString(Charsets.UTF_8)
        // server paths as hrefs; the container (requested folder) excluded
        val self = url(path, folder = true).encodedPath.trimEnd('/')
        // An href may be an absolute URL or a bare path; parsing fails on a bare path, so the href
        // itself is used, and both it and self are decoded without trailing slashes so the
        // folder's own entry compares equal.
        return parse(xml).mapNotNull { (href, isDir, size) ->
            val p = runCatching { href.toHttpUrl().encodedPath }.getOrDefault(href)
                .trimEnd('/').let(Uri::decode)
            if (p == Uri.decode(self)) return@mapNotNull null
            val name = p.substringAfterLast('/')
            if (name.isEmpty() || name.startsWith(".")) return@mapNotNull null
            // Path "/Movies/" with name "a.mkv" gives "Movies/a.mkv"; an empty path gives just
            // "a.mkv".
            ShareEntry(name, "${path.trim('/')}/$name".trim('/'), isDir, size)
        }
    }

    private fun parse(xml: String): List<Triple<String, Boolean, Long>> {
        val p = Xml.newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        p.setInput(xml.reader())
        val out = ArrayList<Triple<String, Boolean, Long>>()
        var href = ""; var dir = false; var size = 0L; var inResp = false
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                // With namespace processing on, name is the local name, so any prefix such as d:
                // matches; only a response's first href is kept, a collection inside marks a
                // folder, and an unreadable length becomes 0.
                XmlPullParser.START_TAG -> when (p.name) {
                    "response" -> { inResp = true; href = ""; dir = false; size = 0 }
                    "href" -> if (inResp && href.isEmpty()) href = p.nextText().trim()
                    "collection" -> dir = true
                    "getcontentlength" -> size = p.nextText().trim().toLongOrNull() ?: 0
                }
                XmlPullParser.END_TAG -> if (p.name == "response") {
                    // Responses that had no href are dropped.
                    if (href.isNotEmpty()) out.add(Triple(href, dir, size)); inResp = false
                }
            }
        }
        return out
    }

    override fun media(path: String, siblings: List<ShareEntry>): ShareMedia {
        val name = path.substringAfterLast('/')
        // Matching subtitle siblings each get a full share URL and a MIME type from their name.
        val subs = ShareFiles.subtitlesFor(name, siblings)
            .map { Uri.parse(url(it.path).toString()) to ShareFiles.subtitleMime(it.name) }
        return ShareMedia(
            Uri.parse(url(path).toString()),
            OkHttpDataSource.Factory(client), subs,
        )
    }

    override fun read(path: String, limit: Long): ByteArray =
        bytes(client, Request.Builder().url(url(path)).build(), limit)

    override fun close() {
        client.dispatcher.cancelAll()
        // Pending calls are cancelled at once, while connection eviction is handed to
        // RemoteMedia.closer.
        RemoteMedia.closer.execute { client.connectionPool.evictAll() }
    }
}
