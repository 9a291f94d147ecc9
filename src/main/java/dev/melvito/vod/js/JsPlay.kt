package dev.melvito.vod.js

import dev.melvito.vod.MediaKind

/** What a rule's play output asks for. Header names are lower case. */
sealed class JsPlay {
    /** Media to play as is; [kind] null when the URL doesn't tell. */
    data class Direct(val url: String, val kind: MediaKind?, val headers: Map<String, String>) : JsPlay()

    /** A web play page in which the media URL must be sniffed. */
    data class Page(val url: String, val headers: Map<String, String>) : JsPlay()
}
