package dev.melvito.vod.js

/**
 * Bounds on what a site script may fetch and hand back: [responseBytes] caps one response body its
 * req() reads, [jsonDepth] the nesting of the JSON it passes in (request options, method output).
 */
data class SandboxLimits(
    val responseBytes: Int = 2 * 1024 * 1024,
    val jsonDepth: Int = 64,
)
