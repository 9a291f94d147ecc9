package dev.melvito.vod.js

/** The host's answer to a [HostRequest]: status, headers by lower-case name, and the body. */
class HostResponse(
    val code: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
