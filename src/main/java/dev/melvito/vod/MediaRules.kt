package dev.melvito.vod

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The app's media and network policy: only http(s) to public addresses, except the local test fixture
 * (http://127.0.0.1:8787) when fixture mode is on. Pure, never throws, callable from any thread.
 */
object MediaRules {
    internal const val FIXTURE_HOST = "127.0.0.1"
    internal const val FIXTURE_PORT = 8787
    internal val PROXY_PORTS = 9978..9999

    /** Platforms whose play pages are never sniffed. */
    private val OFFICIAL = listOf(
        "iqiyi.com", "iq.com", "v.qq.com", "youku.com", "mgtv.com", "bilibili.com", "le.com",
        "tv.sohu.com", "pptv.com", "youtube.com", "netflix.com",
    )

    /** The URL-level policy: a denied URL is refused before any request is made. */
    fun resourceAllowed(url: String, fixture: Boolean): Boolean {
        val parsed = parse(url) ?: return false
        if (fixture && isFixture(parsed)) return true
        // Names are checked after DNS (addressAllowed); IP literals are checked here.
        val literal = literal(parsed.host) ?: return true
        return addressAllowed(literal, parsed.port, false)
    }

    fun isFixture(url: String): Boolean = parse(url)?.let { isFixture(it) } == true

    /** Public unicast addresses pass; loopback only as the fixture (127.0.0.1:8787) when [fixture] is on. */
    fun addressAllowed(address: InetAddress, port: Int, fixture: Boolean): Boolean {
        if (port !in 1..65535) return false
        if (fixture && port == FIXTURE_PORT && address.hostAddress == FIXTURE_HOST) return true
        return when (address) {
            is Inet4Address -> publicV4(address.address)
            is Inet6Address -> publicV6(address.address)
            else -> false
        }
    }

    /** The local spider plugin's HTTP proxy: http://127.0.0.1:9978..9999/. */
    fun pluginProxy(url: String): Boolean =
        parse(url)?.let { !it.isHttps && it.host == FIXTURE_HOST && it.port in PROXY_PORTS } == true

    /** HLS for an .m3u8 path, MP4 for an .mp4 path of an allowed http(s) URL; null otherwise. */
    fun entry(url: String, fixture: Boolean): MediaKind? {
        if (!resourceAllowed(url, fixture)) return null
        val path = parse(url)?.encodedPath?.lowercase(Locale.ROOT) ?: return null
        return when {
            path.endsWith(".m3u8") -> MediaKind.HLS
            path.endsWith(".mp4") -> MediaKind.MP4
            else -> null
        }
    }

    /** An allowed http(s) URL that is no media entry: a web page to sniff. */
    fun playPage(url: String, fixture: Boolean): Boolean =
        resourceAllowed(url, fixture) && entry(url, fixture) == null

    fun official(url: String): Boolean {
        val host = parse(url)?.host ?: return false
        return OFFICIAL.any { host == it || host.endsWith(".$it") }
    }

    private fun parse(url: String): HttpUrl? {
        // OkHttp would silently drop whitespace and control characters: such strings are no URL.
        if (url.any { it <= ' ' || it == '\u007f' }) return null
        return url.toHttpUrlOrNull()
    }

    private fun isFixture(url: HttpUrl) = !url.isHttps && url.host == FIXTURE_HOST && url.port == FIXTURE_PORT

    /** The address of an IP-literal host, without any lookup; null for names. */
    private fun literal(host: String): InetAddress? {
        val ip = host.contains(':') || host.all { it.isDigit() || it == '.' }
        return if (ip) runCatching { InetAddress.getByName(host) }.getOrNull() else null
    }

    private fun publicV4(b: ByteArray): Boolean {
        val a = b[0].toInt() and 0xff
        val c = b[1].toInt() and 0xff
        return when {
            a == 0 || a == 10 || a == 127 -> false
            a == 100 && c in 64..127 -> false
            a == 169 && c == 254 -> false
            a == 172 && c in 16..31 -> false
            a == 192 && c == 168 -> false
            a >= 224 -> false // multicast, reserved and broadcast
            else -> true
        }
    }

    private fun publicV6(b: ByteArray): Boolean {
        val first = b[0].toInt() and 0xff
        val second = b[1].toInt() and 0xff
        val zeroPrefix = (0 until 10).all { b[it].toInt() == 0 }
        val tail = b.copyOfRange(12, 16)
        return when {
            // IPv4-mapped (::ffff:a.b.c.d) and IPv4-compatible (::a.b.c.d), including :: and ::1
            zeroPrefix && b[10].toInt() and 0xff == 0xff && b[11].toInt() and 0xff == 0xff -> publicV4(tail)
            zeroPrefix && b[10].toInt() == 0 && b[11].toInt() == 0 -> publicV4(tail)
            first == 0xff -> false // multicast
            first and 0xfe == 0xfc -> false // unique local fc00::/7
            first == 0xfe && second and 0xc0 == 0x80 -> false // link-local fe80::/10
            first == 0xfe && second and 0xc0 == 0xc0 -> false // site-local fec0::/10
            else -> true
        }
    }
}
