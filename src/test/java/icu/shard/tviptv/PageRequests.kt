/*
 * Fetches the WebView that the sniffer placed as the container's first child, and its client,
 * through Robolectric's shadow. It then feeds that client hand-built WebResourceRequest objects.
 * load sends a subresource request, with a Referer header when one is given, to
 * shouldInterceptRequest; navigate sends a main-frame request to shouldOverrideUrlLoading.
 */
package icu.shard.tviptv

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/** Plays a page's part: calls the sniffer's WebViewClient as the page's requests would. */
class PageRequests(container: ViewGroup) {
    /**
     * The cast fails unless the sniffer has already added its WebView as child 0, so this must be
     * built after the sniffer.
     */
    val webView = container.getChildAt(0) as WebView
    private val client = shadowOf(webView).webViewClient

    fun load(url: String, referer: String? = null): WebResourceResponse? =
        client.shouldInterceptRequest(webView, request(url, referer?.let { mapOf("Referer" to it) } ?: emptyMap()))

    fun navigate(url: String, redirect: Boolean): Boolean =
        client.shouldOverrideUrlLoading(webView, request(url, emptyMap(), mainFrame = true, redirect = redirect))

    /**
     * Every request is a GET without a user gesture; only url, headers, the main-frame flag and
     * the redirect flag vary.
     */
    private fun request(url: String, headers: Map<String, String>, mainFrame: Boolean = false, redirect: Boolean = false) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = redirect
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = headers
        }
}
