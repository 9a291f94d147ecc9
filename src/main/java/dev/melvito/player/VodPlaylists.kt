/*
 * Wraps the default HLS parser factory, so both the initial and the follow-up parsers share one
 * check path. The check path first buffers the body, then parses it with the wrapped parser, then
 * validates the result before returning it. Each key tag goes through checkKey one attribute at a
 * time. Media playlists and multivariant playlists then get separate checks.
 */
package dev.melvito.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory
import androidx.media3.exoplayer.upstream.ParsingLoadable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Bounds playlist reads so a provider cannot force arbitrary RAM use, then refuses
 * non-VOD playlists and any key or DRM data beyond plain AES-128 before playlists
 * enter ExoPlayer.
 */
@UnstableApi
class VodPlaylists : HlsPlaylistParserFactory {
    private val delegate = DefaultHlsPlaylistParserFactory()
    /**
     * Matches one NAME=value attribute, quoted or bare, ending at a comma or the end of the text.
     * For example, METHOD=AES-128,URI="k" yields two matches.
     */
    private val attribute = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,\"]+)(?:,|$)")

    override fun createPlaylistParser(): ParsingLoadable.Parser<HlsPlaylist> =
        guarded(delegate.createPlaylistParser())

    override fun createPlaylistParser(
        master: HlsMultivariantPlaylist,
        previous: HlsMediaPlaylist?,
    ): ParsingLoadable.Parser<HlsPlaylist> =
        guarded(delegate.createPlaylistParser(master, previous))

    private fun guarded(parser: ParsingLoadable.Parser<HlsPlaylist>): ParsingLoadable.Parser<HlsPlaylist> =
        ParsingLoadable.Parser { uri, stream ->
            val out = ByteArrayOutputStream()
            val block = ByteArray(8192)
            while (true) {
                val read = stream.read(block)
                if (read < 0) break
                // The check runs before the write, so the buffer never exceeds 1,048,576 bytes,
                // and a body of exactly that size passes.
                if (out.size() + read > 1_048_576) throw ManifestLimit()
                out.write(block, 0, read)
            }
            val playlist = parser.parse(uri, ByteArrayInputStream(out.toByteArray()))
            // substringAfter drops the tag name, so only the attribute list reaches checkKey.
            playlist.tags.filter { it.startsWith("#EXT-X-KEY:") || it.startsWith("#EXT-X-SESSION-KEY:") }
                .forEach { checkKey(it.substringAfter(':')) }
            when (playlist) {
                is HlsMediaPlaylist -> {
                    // A playlist without an end tag is refused.
                    if (!playlist.hasEndTag) throw NotVod()
                    if (playlist.protectionSchemes != null ||
                        playlist.segments.any { it.drmInitData != null }
                    ) throw ProtectedMedia()
                }
                is HlsMultivariantPlaylist -> {
                    if (playlist.sessionKeyDrmInitData.isNotEmpty()) throw ProtectedMedia()
                }
            }
            playlist
        }

    private fun checkKey(body: String) {
        val seen = mutableSetOf<String>()
        var method: String? = null
        var pos = 0
        while (pos < body.length) {
            // matchAt anchors at pos, so any stray text between attributes fails to match and the
            // tag is refused.
            val match = attribute.matchAt(body, pos) ?: throw ProtectedMedia()
            val name = match.groupValues[1]
            val value = match.groupValues[2].removeSurrounding("\"")
            // A repeated attribute name refuses the tag.
            if (!seen.add(name)) throw ProtectedMedia()
            if (name == "METHOD") method = value
            if (name == "KEYFORMAT" && value != "identity") throw ProtectedMedia()
            pos = match.range.last + 1
        }
        // A missing METHOD leaves null, which is refused as well, as is METHOD=SAMPLE-AES.
        if (method != "NONE" && method != "AES-128") throw ProtectedMedia()
    }
}
