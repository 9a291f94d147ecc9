package dev.melvito.vod.js

/** An HTTP request a site script makes through the host. Header names are lower case. */
class HostRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val timeoutMillis: Long,
)
