/*
 * Acts as a Media3 data source that streams a file from an SMB share through SmbShareClient.
 * open() maps the URI path to a share-relative file, works out the byte range and reports its
 * length. read() then copies bytes from the tracked position until that range runs out. close()
 * releases the handle and ends the transfer, and calls are expected in that open, read, close
 * order.
 */
package dev.melvito.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.hierynomus.smbj.share.File
import java.io.IOException

class SmbDataSource(private val client: SmbShareClient) : BaseDataSource(true) {
    private var file: File? = null
    private var position = 0L
    private var remaining = 0L
    private var dataUri: Uri? = null

    override fun open(dataSpec: DataSpec): Long {
        dataUri = dataSpec.uri
        transferInitializing(dataSpec)
        file = try {
            // The path is decoded and its leading slashes are stripped to form the share-relative
            // name. Client errors are rethrown as IOException.
            client.open(Uri.decode(dataSpec.uri.encodedPath.orEmpty()).trimStart('/'))
        } catch (error: Exception) {
            throw IOException(error)
        }
        val size = file!!.fileInformation.standardInformation.endOfFile
        position = dataSpec.position
        // With no explicit length, the range runs to end of file. For example, size 1000 at
        // position 200 leaves 800.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else size - position
        // A start position past the end of file makes remaining negative.
        if (remaining < 0) throw IOException("range")
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val handle = file ?: throw IOException("closed")
        val count = try {
            // Each read is clamped to remaining, so it never goes past the requested range.
            handle.read(buffer, position, offset, minOf(length.toLong(), remaining).toInt())
        } catch (error: Exception) {
            throw IOException(error)
        }
        if (count <= 0) return C.RESULT_END_OF_INPUT
        position += count
        remaining -= count
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri? = dataUri

    /**
     * The finally block runs even after the catch returns. transferEnded therefore fires only when
     * a file was open, and the fields are reset either way.
     */
    override fun close() {
        try {
            file?.close()
        } catch (error: Exception) {
            // errors while closing are ignored
            return
        } finally {
            if (file != null) {
                file = null
                transferEnded()
            }
            dataUri = null
        }
    }
}
