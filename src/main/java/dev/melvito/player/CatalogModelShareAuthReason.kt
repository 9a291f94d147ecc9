package dev.melvito.player

import java.util.concurrent.CancellationException

// Returns null when the share can be listed, otherwise a string resource describing the failure.
suspend fun CatalogModel.shareAuthReason(share: Share): Int? {
    val client: ShareClient = shareClient(share)
    return try {
        // Listing the root is the probe; any success means access works.
        client.list("")
        null
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not reported as a share failure.
        throw e
    } catch (e: Exception) {
        when {
            (e is HttpFailure && (e.status == 401 || e.status == 403)) ->
                R.string.share_auth_failed
            e::class.java.simpleName.contains("Auth", ignoreCase = true) ->
                R.string.share_auth_failed
            (e.message ?: "").contains("STATUS_LOGON_FAILURE") ->
                R.string.share_auth_failed
            else -> CatalogModel.reason(e)
        }
    } finally {
        // Runs on every path, including cancellation.
        client.close()
    }
}

// The client for the share's kind.
internal fun shareClient(share: Share): ShareClient = when (share.kind) {
    ShareKind.WEBDAV -> WebDavClient(share)
    ShareKind.SMB -> SmbShareClient(share)
    else -> MediaServerClient(share)
}
