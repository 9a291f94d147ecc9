/*
 * Connects to an SMB disk share whose name is the first path segment of the source address, and
 * caches one connection, session and share. Listing, opening, reading and building media all go
 * through disk(). disk() reuses the cached share while it is connected and otherwise reconnects
 * and signs in again. Callers pass paths with forward slashes, relative to the remaining address
 * segments, and full() joins them with backslashes. Playable items get nas URIs whose authority is
 * the source id, and each item's factory builds an SmbDataSource over this client. close()
 * releases all three handles and clears them.
 */
package dev.melvito.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Reads files from an SMB share via smbj.
 */
class SmbShareClient(private val source: Share) : ShareClient {
    private val target = Uri.parse(source.address)
    private val host = checkNotNull(target.host) { "address" }
    /**
     * Uri.port is -1 when the address gives no port, so SMB's standard port 445 is used then.
     */
    private val port = if (target.port > 0) target.port else 445
    private val segments = target.pathSegments
    private val shareName = checkNotNull(segments.firstOrNull()) { "share" }
    private val root = segments.drop(1).joinToString("\\")
    private val smb = SMBClient(
        SmbConfig.builder()
            .withTimeout(20, TimeUnit.SECONDS)
            .withSoTimeout(40, TimeUnit.SECONDS)
            .build(),
    )
    private var connection: Connection? = null
    private var session: Session? = null
    private var share: DiskShare? = null

    @Synchronized
    fun disk(): DiskShare {
        // A live cached share short-circuits everything below, so reconnecting happens only after
        // a drop or close().
        share?.takeIf { it.isConnected }?.let { return it }
        // Any stale connection is closed first, and its failure is ignored so that reconnecting
        // still proceeds.
        runCatching { connection?.close() }
        val connected = smb.connect(host, port)
        connection = connected
        val context = when {
            source.user.isEmpty() -> AuthenticationContext.guest()
            source.user.contains('\\') -> AuthenticationContext(
                source.user.substringAfter('\\'),
                source.password.toCharArray(),
                source.user.substringBefore('\\'),
            )
            else -> AuthenticationContext(source.user, source.password.toCharArray(), "")
        }
        val live = connected.authenticate(context)
        session = live
        // The share is cached only when it is a DiskShare; otherwise this throws, but the
        // connection and session stay stored.
        return (live.connectShare(shareName) as? DiskShare)
            ?.also { share = it }
            ?: error("not a disk share")
    }

    /**
     * With root "films" and path "a/b.mkv" this gives "films\a\b.mkv"; empty parts are dropped, so
     * no leading backslash appears.
     */
    private fun full(path: String): String =
        listOf(root, path.replace('/', '\\')).filter(String::isNotEmpty).joinToString("\\")

    override fun list(path: String): List<ShareEntry> =
        disk().list(full(path)).mapNotNull { info ->
            val name = info.fileName
            if (name == "." || name == "..") return@mapNotNull null
            // Dot-prefixed names and names ending in "$" are hidden from listings.
            if (name.startsWith(".") || name.endsWith("$")) return@mapNotNull null
            val directory = (info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
            ShareEntry(
                name = name,
                path = "${path.trim('/')}/$name".trim('/'),
                folder = directory,
                size = info.endOfFile,
            )
        }

    /** A random-access read handle for a share path. */
    fun open(path: String): File = disk().openFile(
        full(path),
        setOf(AccessMask.GENERIC_READ),
        null,
        SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN,
        null,
    )

    /**
     * Builds the playable item for one file, together with its subtitle sidecars.
     */
    override fun media(path: String, siblings: List<ShareEntry>): ShareMedia {
        val subtitles = ShareFiles.subtitlesFor(path.substringAfterLast('/'), siblings)
            .map { mediaUri(it.path) to ShareFiles.subtitleMime(it.name) }
        return ShareMedia(
            uri = mediaUri(path),
            factory = DataSource.Factory { SmbDataSource(this) },
            subtitles = subtitles,
        )
    }

    /** A URI whose authority is the source id and whose path is the encoded share path. */
    private fun mediaUri(path: String): Uri =
        Uri.Builder().scheme("nas").authority(source.id)
            .encodedPath("/" + Uri.encode(path, "/")).build()

    override fun read(path: String, limit: Long): ByteArray = open(path).use { file ->
        val length = file.fileInformation.standardInformation.endOfFile
        // The size is checked before allocating, so files over the limit never get a buffer.
        if (length > limit) throw IOException("size")
        val buffer = ByteArray(length.toInt())
        var offset = 0
        while (offset < buffer.size) {
            // The file offset tracks the buffer offset; a zero or negative read ends the loop, and
            // the copy trims to the bytes actually read.
            val n = file.read(buffer, offset.toLong(), offset, buffer.size - offset)
            if (n <= 0) break
            offset += n
        }
        buffer.copyOf(offset)
    }

    @Synchronized
    override fun close() {
        // Closing runs from share to connection, and each step swallows its failure so the later
        // ones still run.
        runCatching { share?.close() }
        runCatching { session?.close() }
        runCatching { connection?.close() }
        share = null
        session = null
        connection = null
    }
}
