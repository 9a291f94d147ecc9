package dev.melvito.player

import dev.melvito.vod.MediaRules
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * Sockets for catalog fetches: nothing is resolved on their behalf, and a socket connects
 * only to an already resolved address that MediaRules allows, or to the local plugin proxy
 * ports when that rule is on.
 */
class CheckedSockets(
    /** Passed on to MediaRules.addressAllowed. */
    private val fixture: Boolean,
    /** Allows loopback ports 9978 to 9999 for the plugin proxy. */
    private val pluginProxy: Boolean,
) : SocketFactory() {

    override fun createSocket(): Socket =
        object : Socket(Proxy.NO_PROXY) {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                val target = endpoint as? InetSocketAddress ?: throw PolicyDenied()
                val plugin = pluginProxy && !target.isUnresolved &&
                    target.address.isLoopbackAddress && target.port in MediaRules.PROXY_PORTS
                val allowed = !target.isUnresolved &&
                    (plugin || MediaRules.addressAllowed(target.address, target.port, fixture))
                if (!allowed) throw PolicyDenied()
                super.connect(endpoint, timeout)
            }
        }

    override fun createSocket(host: String, port: Int): Socket = throw PolicyDenied()
    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
        throw PolicyDenied()
    override fun createSocket(host: InetAddress, port: Int): Socket = throw PolicyDenied()
    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
        throw PolicyDenied()
}
