/*
 * Finds a playable media URL by loading a page in a restricted WebView and watching the requests
 * it makes. sniff rejects pages that fail MediaRules or count as official, then on the main thread
 * builds a WebView whose client screens every request with allowed and tests it with media. The
 * first match, a timeout or a cancellation all go through finish, which tears the view down and
 * resumes the coroutine at most once. The fixture flag is passed to every MediaRules check.
 */
package dev.melvito.player

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import dev.melvito.vod.MediaRules
import java.io.ByteArrayInputStream
import java.net.InetAddress
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Loads a page in a locked-down WebView and captures the first media URL it requests. */
class WebSniffer(private val context: Context) {
    /**
     * WebView teardown must run on the UI thread, but finish is also called from
     * shouldInterceptRequest on a background thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * When true, MediaRules is asked with fixture set, and FIXTURE_HOST is accepted without a DNS
     * lookup.
     */
    private var fixture = false

    /**
     * On timeout, withTimeoutOrNull cancels the inner coroutine, the cancellation handler calls
     * finish with null, and sniff returns null.
     */
    suspend fun sniff(page: String, timeoutMs: Long = 20_000): String? {
        if (!MediaRules.resourceAllowed(page, fixture) || official(page)) return null
        return withTimeoutOrNull(timeoutMs) {
            withContext(Dispatchers.Main) {
                suspendCancellableCoroutine<String?> { continuation ->
                    val viewRef = Ref.ObjectRef<WebView?>()
                    // Registered before the view exists; because finish only posts to the main
                    // queue, its teardown runs after this block has stored the view.
                    continuation.invokeOnCancellation { finish(viewRef, continuation, null) }
                    val view = build { value -> finish(viewRef, continuation, value) }
                    view.loadUrl(page, mapOf("Referer" to origin(page)))
                    // Stored after loadUrl; a finish queued meanwhile still sees the view, since
                    // this block runs on the main thread first.
                    viewRef.element = view
                }
            }
        }
    }

    /**
     * The isActive check makes a second call, such as a cancellation after a match, only repeat
     * the null-safe teardown.
     */
    private fun finish(viewRef: Ref.ObjectRef<WebView?>, cont: CancellableContinuation<String?>, result: String?) {
        main.post {
            viewRef.element?.run { stopLoading(); loadUrl("about:blank"); destroy() }
            viewRef.element = null
            if (cont.isActive) cont.resume(result)
        }
    }

    private fun build(found: (String) -> Unit): WebView = WebView(context).apply {
        settings.javaScriptEnabled = true; settings.domStorageEnabled = true
        settings.allowFileAccess = false; settings.allowContentAccess = false
        settings.setGeolocationEnabled(false); settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false); settings.mediaPlaybackRequiresUserGesture = true
        settings.userAgentString = MOBILE_UA; settings.blockNetworkImage = true
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {
            // Set on the first match so later media requests are no longer reported.
            @Volatile private var done = false
            override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                // Blocked requests get an empty body instead of null, so WebView does not fetch
                // them itself.
                if (!allowed(url)) return EMPTY()
                // The matched request is also answered empty, so the media itself is never
                // downloaded here.
                if (!done) media(url)?.let { candidate -> done = true; found(candidate); return EMPTY() }
                return null
            }
            // Runs on the main thread, where no host may be looked up; the page it loads still
            // passes shouldInterceptRequest, which checks the addresses.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest) = !allowed(request.url.toString(), resolve = false)
            // Any TLS certificate error aborts that load.
            override fun onReceivedSslError(v: WebView, handler: SslErrorHandler, error: SslError) = handler.cancel()
        }
    }

    // Inline schemes pass; anything else must pass MediaRules and, when [resolve] is set, resolve to
    // at least one allowed address.
    private fun allowed(url: String, resolve: Boolean = true) = url.startsWith("data:") || url.startsWith("blob:") || url == "about:blank" ||
        (MediaRules.resourceAllowed(url, fixture) && (!resolve || Uri.parse(url).host?.let { host ->
            (fixture && host == MediaRules.FIXTURE_HOST) || runCatching { InetAddress.getAllByName(host).any { MediaRules.addressAllowed(it, 443, false) } }.getOrDefault(false)
        } == true))

    companion object {
        private const val MOBILE_UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        fun official(url: String) = MediaRules.official(url)
        // Returns the URL itself when MediaRules.entry accepts it, else the first query value it
        // accepts, as with a player link carrying the stream in its query; parse errors give null.
        fun media(url: String) = MediaRules.entry(url, false)?.let { url } ?: runCatching {
            val uri = Uri.parse(url); uri.queryParameterNames.asSequence().mapNotNull { uri.getQueryParameter(it) }.firstOrNull { MediaRules.entry(it, false) != null }
        }.getOrNull()
        // Built fresh for each call because WebView consumes the stream.
        private fun EMPTY() = WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        private fun origin(url: String): String {
            val uri = Uri.parse(url); return "${uri.scheme}://${uri.authority}/"
        }
    }
}
