/*
 * Builds, once on first access to the object, three pieces: a trust manager that forwards each
 * check to the platform's default X.509 trust manager, a TLS socket factory set up with that
 * manager, and a hostname verifier backed by OkHttp's.
 */
package dev.melvito.player

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * One TLS definition: server certificates are run through the system trust manager, and the
 * hostname is checked against the presented certificate.
 */
object LenientTls {
    val trust: X509TrustManager
    val sockets: SSLSocketFactory
    val hostnames = HostnameVerifier { host, session -> OkHostnameVerifier.verify(host, session) }

    init {
        // A null KeyStore makes the factory load the platform's default trust store; first()
        // throws if that factory offers no X509TrustManager.
        val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = system.checkClientTrusted(chain, authType)
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                system.checkServerTrusted(chain, authType)
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
        }
        // Null key managers mean no client certificate is presented, and a null SecureRandom
        // leaves randomness to the provider's default.
        sockets = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory
    }
}
