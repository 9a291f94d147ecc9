/*
 * Exercises Shares directly against SMB, WebDAV and Jellyfin servers. The tests probe credentials,
 * save and scan shares, list folders, turn files into movies and read their bytes. Each read is
 * checked with mp4, which looks only at the file's box type. The SMB test also opens the URL
 * through the data source factory the player would use.
 */
package dev.melvito.player

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shares against the stand-ins of stubs/up (samba, rclone WebDAV, the media-server stand-in). */
@RunWith(RobolectricTestRunner::class)
class SharesTest {
    /**
     * The process-wide Shares for the test application.
     */
    private val shares = Shares.get(ApplicationProvider.getApplicationContext())

    // Shares is one per process: what a test saved is removed so later tests start empty.
    @After fun clear() = shares.all.forEach { shares.remove(it) }

    /**
     * An MP4 file's first box type sits at bytes 4 to 7 and reads ftyp; a null read fails here
     * with a NullPointerException.
     */
    private fun mp4(bytes: ByteArray?) =
        assertEquals("ftyp", String(bytes!!.copyOfRange(4, 8), Charsets.US_ASCII))

    @Test fun smbShareSavedScannedAndRead() {
        val share = Share("smb1", ShareKind.SMB, "Private", "smb://198.51.100.2/private", "melvito", "stubpass")
        // probe throws when the share cannot be opened, which the bad-password test relies on.
        Shares.probe(share)
        shares.save(share)
        assertTrue(shares.all.contains(share))
        // rescan fills the library that items reads by share id.
        shares.rescan(share)
        val series = shares.library.items("smb1").single { it.series }
        assertEquals("Blue Lantern", series.title)
        val movie = shares.folder(share, series.id)
        val episodes = movie.lines.single().episodes
        assertEquals(listOf("S01E01 - Arrival", "S01E02 - Lanterns", "S01E03 - Morning"), episodes.map { it.title })
        // 1L shl 20 is 1,048,576, the limit passed to read.
        mp4(shares.read(episodes[0].url, 1L shl 20))
        // The URL the player gets reads through SmbDataSource.
        val media = shares.media(episodes[1].url)
        val source = media.factory.createDataSource()
        // open returns the resource's length, which is checked below to exceed the 8 bytes read.
        val length = source.open(androidx.media3.datasource.DataSpec(media.uri))
        val head = ByteArray(8).also { source.read(it, 0, 8) }
        source.close()
        assertTrue(length > 8)
        mp4(head)
    }

    @Test fun smbBadPasswordRefused() {
        val share = Share("smb2", ShareKind.SMB, "Private", "smb://198.51.100.2/private", "melvito", "wrong")
        val error = runCatching { Shares.probe(share) }.exceptionOrNull()
        // The SMB logon failure status must appear in the message; the error itself serves as the
        // assertion's message.
        assertTrue("$error", error?.message.orEmpty().contains("STATUS_LOGON_FAILURE"))
    }

    @Test fun webDavShareListedAndPlayed() {
        val share = Share("dav1", ShareKind.WEBDAV, "Dav", "http://198.51.100.2:8080/", "dav", "davpass")
        shares.save(share)
        val root = shares.client(share).list("")
        assertTrue(root.single { it.name == "Blue Lantern" }.folder)
        val file = shares.client(share).list("The Quiet Harbor (2019)").single()
        // Paths are relative to the share root, with no leading slash.
        assertEquals("The Quiet Harbor (2019)/The.Quiet.Harbor.2019.1080p.WEB-DL.mp4", file.path)
        val movie = shares.movie(share, "The Quiet Harbor (2019)", file)
        // The movie name drops the folder's year.
        assertEquals("The Quiet Harbor", movie.name)
        val url = movie.lines.single().episodes.single().url
        assertEquals(Shares.url(share, file.path), url)
        mp4(shares.read(url, 1L shl 20))
        // The media URI is the share URL with its spaces percent-encoded.
        assertEquals("http://198.51.100.2:8080/The%20Quiet%20Harbor%20(2019)/The.Quiet.Harbor.2019.1080p.WEB-DL.mp4",
            shares.media(url).uri.toString())
    }

    @Test fun mediaServerBrowsedAndPlayed() {
        val share = Share("jf1", ShareKind.JELLYFIN, "Home", "http://198.51.100.2:8096", "viewer", "viewerpass")
        shares.save(share)
        val client = shares.client(share) as MediaServerClient
        val views = client.list("")
        val movies = client.list(views.single { it.name == "Movies" }.path)
        val harbor = movies.single { it.name == "The Quiet Harbor (2019)" }
        // A title entry that is not a folder, so the movie opens from it as a single episode.
        assertTrue(harbor.title && !harbor.folder)
        val movie = shares.folder(share, harbor.path)
        val url = movie.lines.single().episodes.single().url
        assertTrue(shares.media(url).uri.toString().contains("/Videos/${harbor.path}/stream"))
        assertNotNull(shares.read(harbor.poster, 1L shl 20))
        // Episodes fold into their series.
        assertTrue(client.latest().any { it.name == "Blue Lantern" && it.title })
        // No episode appears on its own in latest.
        assertFalse(client.latest().any { it.name.startsWith("Arrival") })
    }
}
