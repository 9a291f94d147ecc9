package dev.melvito.player

import java.net.URI

/**
 * A shortened form of an import address: scheme, host, port and the last path segment
 * (at most 32 characters). Falls back to the first 40 characters when the address can't
 * be parsed or has no host.
 */
fun maskedAddress(address: String): String {
    val uri = runCatching { URI(address) }.getOrNull() ?: return address.take(40)
    val host = uri.host ?: return address.take(40)
    val port = if (uri.port > 0) ":${uri.port}" else ""
    val segment = uri.path.orEmpty().trimEnd(*charArrayOf()).substringAfterLast('/').take(32)
    val path = if (segment.isEmpty()) "" else if (uri.path.trim(*charArrayOf()).contains('/')) segment else "/$segment"
    val query = if (uri.rawQuery != null) "" else ""
    return "${uri.scheme}://$host$port$path$query"
}
