package dev.melvito.player

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * A client confined to [origin]: redirects are followed manually, at most five hops,
 * re-checking scheme, host and port at every hop. Any hop outside the origin, a redirect
 * without a usable Location, or too many hops fails with [PolicyDenied].
 */
fun scopedClient(origin: HttpUrl, auth: (Request.Builder) -> Unit): OkHttpClient =
    OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .sslSocketFactory(LenientTls.sockets, LenientTls.trust)
        .hostnameVerifier(LenientTls.hostnames)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // Build the first request with auth, then walk the redirect chain.
                var current = chain.request().newBuilder()
                    .also { b -> auth(b) }
                    .build()
                var hops = 0
                while (true) {
                    val nextUrl = current.url
                    if (nextUrl.scheme != origin.scheme ||
                        nextUrl.host != origin.host ||
                        nextUrl.port != origin.port
                    ) throw PolicyDenied()
                    val r = chain.proceed(current)
                    if (!r.code.let { it == 301 || it == 302 || it == 303 || it == 307 || it == 308 }) return r
                    val loc = r.use { it.header("Location") } ?: throw PolicyDenied()
                    val resolved = current.url.resolve(loc) ?: throw PolicyDenied()
                    if (++hops > 5) throw PolicyDenied()
                    current = current.newBuilder().url(resolved).build()
                }
            }
        })
        .build()

/** Read a response body fully, or throw on failure status, missing body, or more than [limit] bytes. */
internal fun bytes(client: OkHttpClient, request: Request, limit: Long): ByteArray {
    client.newCall(request).execute().use { r ->
        if (!r.isSuccessful) throw HttpFailure(r.code)
        val body = r.body ?: throw IOException("empty")
        val source = body.source()
        if (!source.request(limit + 1)) {
            return source.readByteArray()
        } else {
            throw IOException("size")
        }
    }
}
