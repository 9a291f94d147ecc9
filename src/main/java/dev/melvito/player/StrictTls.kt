/*
 * Gets one X509 trust manager from the default trust store and a socket factory that hands every
 * createSocket overload to a TLS context built on that manager, then narrows the protocols on each
 * returned socket. Both values are built once, on first use of the object, and go together to an
 * HTTP client.
 */
package dev.melvito.player

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS for app updates: the platform trust store as it is, and sockets that speak TLS 1.2 or newer
 * only. The counterpart of [LenientTls], used where a download is installed afterwards.
 */
object StrictTls {
    /**
     * A null KeyStore makes the factory load the platform's default CA set; first() throws if no
     * X509 manager comes back.
     */
    val trust: X509TrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

    val sockets: SSLSocketFactory = object : SSLSocketFactory() {
        private val base = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory

        // Only protocols already enabled are kept, so a socket with neither TLSv1.2 nor TLSv1.3
        // enabled gets an empty list and its handshake fails; plain sockets pass through
        // unchanged.
        private fun strict(s: java.net.Socket) = s.apply {
            (this as? SSLSocket)?.let { it.enabledProtocols = it.enabledProtocols.filter { p -> p == "TLSv1.2" || p == "TLSv1.3" }.toTypedArray() }
        }

        override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites
        override fun createSocket(s: java.net.Socket, host: String, port: Int, autoClose: Boolean) = strict(base.createSocket(s, host, port, autoClose))
        override fun createSocket(host: String, port: Int) = strict(base.createSocket(host, port))
        override fun createSocket(host: String, port: Int, local: java.net.InetAddress, localPort: Int) = strict(base.createSocket(host, port, local, localPort))
        override fun createSocket(host: java.net.InetAddress, port: Int) = strict(base.createSocket(host, port))
        override fun createSocket(host: java.net.InetAddress, port: Int, local: java.net.InetAddress, localPort: Int) = strict(base.createSocket(host, port, local, localPort))
    }
}
