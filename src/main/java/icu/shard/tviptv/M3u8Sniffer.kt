/*
 * Loads a reference web page in a WebView, watches every request the page and its service workers
 * make, and reports the .m3u8 manifest URL that best matches a hint URL. sniff installs a fresh
 * Session under the lock and starts a timeout. The WebView and service worker callbacks then
 * update that Session's counters and candidate set under the same lock. A new candidate scoring at
 * least LIKELY_MATCH_SCORE re-arms a short settle timer, so finish runs either HIT_SETTLE_MS after
 * the last strong hit or at the timeout. Manifest and media requests get empty bodies, so nothing
 * plays while sniffing.
 */
package icu.shard.tviptv

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import java.io.ByteArrayInputStream

/**
 * The lock guards session and every Session field, because shouldInterceptRequest callbacks run on
 * a background thread while the timers run on the main looper.
 */
class M3u8Sniffer(activity: Activity, container: FrameLayout) {
    private val handler = Handler(Looper.getMainLooper())
    private val webView = WebView(activity)
    private val lock = Any()
    private var session: Session? = null
    /**
     * Two separate Runnable objects with the same body, so removeCallbacks can clear the timeout
     * and the settle timer independently.
     */
    private val timeoutRunnable = Runnable { finish(notifyCallback = true) }
    private val settleRunnable = Runnable { finish(notifyCallback = true) }

    init {
        configureWebView()
        configureServiceWorkers()
        // Index 0 puts the WebView beneath the container's other children.
        container.addView(webView, 0, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
    }

    // Las peticiones de los service workers también se cuentan y se filtran.
    private fun configureServiceWorkers() {
        // Any exception from the service worker API is swallowed, and worker requests then go
        // unobserved.
        runCatching {
            ServiceWorkerController.getInstance().setServiceWorkerClient(
                object : ServiceWorkerClient() {
                    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                        val url = request.url?.toString() ?: return null
                        // The swRequests count exists only here; recordRequest then counts the
                        // same request again in requests and hosts.
                        synchronized(lock) { session?.let { if (!it.completed) it.swRequests++ } }
                        recordRequest(url)
                        // Worker requests never record a Referer, unlike page requests.
                        return blockIfMedia(url)
                    }
                }
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Not focusable, so the hidden page cannot take focus from the app's own views.
        webView.isFocusable = false
        webView.isFocusableInTouchMode = false
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Works together with the no-cache headers sent in sniff so each run sees fresh
            // requests.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mediaPlaybackRequiresUserGesture = false
            // Lets http manifests requested from https pages still be loaded and therefore
            // intercepted.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            setSupportMultipleWindows(false)
            // UA de Chrome de escritorio.
            userAgentString =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
        }
        webView.webChromeClient = object : WebChromeClient() {
            // No se abren ventanas nuevas.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean = false

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Only ERROR messages are kept; each one overwrites the last, so the diagnosis
                // shows the latest error, cut to CONSOLE_MAX_CHARS.
                if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    val text = consoleMessage.message().orEmpty().take(CONSOLE_MAX_CHARS)
                    synchronized(lock) {
                        session?.let { if (!it.completed) it.consoleError = text }
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                val url = request?.url?.toString() ?: return null
                recordRequest(url)
                // The Referer is passed on, but recordReferer keeps it only for .m3u8 URLs.
                request.requestHeaders?.get("Referer")?.let { recordReferer(url, it) }
                return blockIfMedia(url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Counts every page start during a session, including redirect hops.
                synchronized(lock) { session?.let { if (!it.completed) it.pageLoads++ } }
            }

            // Durante una sesión se bloquean las navegaciones del marco principal que no
            // son redirecciones; se anotan los primeros hosts de destino.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // Subframe navigations, redirects and navigations with no active session go
                // through unchanged.
                if (request == null || !request.isForMainFrame) return false
                if (request.isRedirect) return false
                if (currentSession() == null) return false
                // A URL that fails to parse or has no host is recorded as "?".
                val host = runCatching { java.net.URI(request.url?.toString().orEmpty()).host }
                    .getOrNull().orEmpty().ifEmpty { "?" }
                synchronized(lock) {
                    session?.let {
                        if (!it.completed) {
                            it.blockedNavs++
                            if (it.blockedTargets.size < MAX_BLOCKED_SHOWN) it.blockedTargets.add(host)
                        }
                    }
                }
                // Returning true cancels the navigation, so the page stays on the reference URL.
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures are recorded; failed subresources are ignored.
                if (request == null || !request.isForMainFrame) return
                recordPageError(error?.description?.toString() ?: "error de red")
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request == null || !request.isForMainFrame) return
                // A missing response is reported as HTTP 0.
                recordPageError("HTTP ${errorResponse?.statusCode ?: 0}")
            }
        }
    }

    /**
     * The callback receives the picked URL or null, the Referer sent with that URL or null, and a
     * diagnosis text. The work is posted to the main looper, so overlapping calls are handled one
     * after another. A running session is cancelled without its callback.
     */
    fun sniff(channelId: Int, referenceUrl: String, currentHint: String, timeoutMs: Long = DEFAULT_TIMEOUT_MS, callback: (String?, String?, String?) -> Unit) {
        handler.post {
            // cancel() queues about:blank; the stopLoading and loadUrl below replace that load
            // with the reference page.
            cancel()
            synchronized(lock) {
                session = Session(channelId, currentHint, referenceUrl, callback)
            }
            // La página se pide sin caché.
            webView.stopLoading()
            webView.loadUrl(referenceUrl, mapOf("Cache-Control" to "no-cache", "Pragma" to "no-cache"))
            handler.postDelayed(timeoutRunnable, timeoutMs)
        }
    }

    /**
     * The sniffer cannot be reused afterwards: the service worker client is cleared for the whole
     * app and the WebView is destroyed.
     */
    fun destroy() {
        cancel()
        runCatching { ServiceWorkerController.getInstance().setServiceWorkerClient(null) }
        webView.removeAllViews()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    fun cancel() {
        handler.removeCallbacks(timeoutRunnable)
        synchronized(lock) {
            // Marking the session completed makes any later callback or finish ignore it, so a
            // cancelled session never calls back.
            session?.completed = true
            session = null
            handler.removeCallbacks(settleRunnable)
        }
        webView.stopLoading()
        webView.loadUrl("about:blank")
    }

    private fun blockIfMedia(url: String): WebResourceResponse? {
        val lower = url.lowercase()
        val path = lower.substringBefore('?')
        val isManifest = ".m3u8" in lower || "mpegurl" in lower

        if (!isManifest && MEDIA_SUFFIXES.none { suffix -> path.endsWith(suffix) }) return null
        // Both callers record the URL before calling this, so the manifest is already a candidate
        // when its body is withheld.
        if (isManifest) {
            return WebResourceResponse(
                "application/vnd.apple.mpegurl", "utf-8", ByteArrayInputStream(ByteArray(0)),
            )
        }
        synchronized(lock) { session?.let { if (!it.completed) it.blockedMedia++ } }
        return WebResourceResponse("application/octet-stream", "utf-8", ByteArrayInputStream(ByteArray(0)))
    }

    private fun recordRequest(url: String) {
        val host = runCatching { java.net.URI(url).host }.getOrNull().orEmpty().ifEmpty { "?" }
        synchronized(lock) {
            session?.let {
                if (!it.completed) {
                    // Every request is counted, whether it is later blocked or not.
                    it.requests++
                    it.hosts[host] = (it.hosts[host] ?: 0) + 1
                }
            }
        }
        recordCandidate(url)
    }

    private fun recordReferer(url: String, referer: String) {
        // A later request for the same manifest overwrites the stored Referer.
        if (".m3u8" !in url.lowercase()) return
        synchronized(lock) {
            session?.let { if (!it.completed) it.referers[url] = referer }
        }
    }

    // Solo se guarda el primer error de la página.
    private fun recordPageError(description: String) {
        synchronized(lock) {
            session?.let { if (!it.completed && it.pageError == null) it.pageError = description }
        }
    }

    /**
     * Called from finish after the session is detached and marked completed, so its fields no
     * longer change while read here. A page error gives only that message; a successful pick gives
     * a short count. Otherwise the text lists counts, best score, view size, WebView version and
     * top hosts, e.g. "40 pedidos, 2 m3u8, mejor 30 pts (mínimo 50), ...".
     */
    private fun diagnose(s: Session, picked: String?): String {
        s.pageError?.let { return "la página no cargó ($it)" }
        if (picked != null) return "${s.hits.size} m3u8 de ${s.requests} pedidos"
        val parts = mutableListOf("${s.requests} pedidos", "${s.hits.size} m3u8")
        if (s.hits.isNotEmpty()) {
            val best = s.hits.maxOf { score(s.hint, it) }
            parts += "mejor $best pts (mínimo ${MIN_ACCEPT_SCORE})"
        }
        parts += "vista ${webView.width}x${webView.height}"
        if (s.blockedMedia > 0) parts += "${s.blockedMedia} media bloqueados"
        parts += "${s.pageLoads} cargas"
        parts += webViewVersion()
        if (s.swRequests > 0) parts += "${s.swRequests} del service worker"
        if (s.consoleError.isNotEmpty()) parts += s.consoleError
        if (s.blockedNavs > 0) parts += "${s.blockedNavs} saltos bloqueados (${s.blockedTargets.joinToString(" ")})"
        // LinkedHashMap order plus a stable sort keeps first-seen hosts ahead on ties.
        val top = s.hosts.entries.sortedByDescending { it.value }
            .take(TOP_HOSTS).joinToString(" ") { "${it.key}=${it.value}" }
        if (top.isNotEmpty()) parts += "hosts $top"
        return parts.joinToString(", ")
    }

    private fun webViewVersion(): String {
        // Reads the system default user agent, not the desktop one set in configureWebView, so
        // this reports the installed WebView's Chrome version.
        val ua = runCatching { WebSettings.getDefaultUserAgent(webView.context) }
            .getOrNull().orEmpty()
        return Regex("Chrome/([\\d.]+)").find(ua)?.groupValues?.get(1) ?: "?"
    }

    private fun recordCandidate(url: String) {
        if (".m3u8" !in url.lowercase()) return
        val scheme = runCatching { java.net.URI(url).scheme?.lowercase() }.getOrNull()
        // Non-http(s) URLs, such as blob: or data:, are never candidates.
        if (scheme != "http" && scheme != "https") return
        // El temporizador se pone bajo el candado, para que no sobreviva a la sesión que lo pidió.
        synchronized(lock) {
            val active = session ?: return@synchronized
            if (active.completed) return@synchronized
            // add returns false for a URL already seen, so repeated fetches of one playlist do not
            // keep pushing the settle timer back.
            if (active.hits.add(url) && score(active.hint, url) >= LIKELY_MATCH_SCORE) {
                handler.removeCallbacks(settleRunnable)
                handler.postDelayed(settleRunnable, HIT_SETTLE_MS)
            }
        }
    }

    /**
     * Both runnables pass true. The session is detached under the lock, but picking, blanking the
     * page and the callback run outside it; the completed check makes a second trigger return
     * early.
     */
    private fun finish(notifyCallback: Boolean) {
        val active = synchronized(lock) {
            val current = session ?: return
            if (current.completed) return
            current.completed = true
            session = null
            current
        }
        handler.removeCallbacks(timeoutRunnable)
        handler.removeCallbacks(settleRunnable)
        val picked = pick(active.hint, active.hits.toList())
        val diagnosis = diagnose(active, picked)
        webView.stopLoading()
        webView.loadUrl("about:blank")
        // The Referer is looked up for the picked URL only.
        if (notifyCallback) active.callback(picked, picked?.let { active.referers[it] }, diagnosis)
    }

    private fun currentSession(): Session? = synchronized(lock) { session }

    private fun pick(hint: String, hits: List<String>): String? {
        if (hits.isEmpty()) return null
        // sortedByDescending is stable, so among equal scores the earliest-seen hit wins.
        val ranked = hits.distinct().sortedByDescending { score(hint, it) }
        val best = ranked.first()
        // Example: a best score of 30 is rejected unless every hit has the same base.
        if (score(hint, best) >= MIN_ACCEPT_SCORE) return best

        // Con puntuación baja, el mejor solo se acepta si todos comparten la misma base.
        return best.takeIf { ranked.map(::base).toSet().size == 1 }
    }

    private fun score(current: String, candidate: String): Int {
        val old = current.parsed()
            ?: return if ("token=" in candidate.lowercase()) 10 else 0
        val new = candidate.parsed() ?: return 0
        val oldParts = old.path.split('/').filter { it.isNotEmpty() }
        val newParts = new.path.split('/').filter { it.isNotEmpty() }
        var points = 0
        // An exact path match takes 100; otherwise a matching last segment takes 20, never both.
        if (new.path == old.path) points += 100
        else if (oldParts.lastOrNull() == newParts.lastOrNull()) points += 20
        if (oldParts.size >= 2 && newParts.size >= 2 &&
            oldParts[oldParts.lastIndex - 1] == newParts[newParts.lastIndex - 1]) points += 50
        // Two URLs without hosts both map to an empty family and also earn these 30 points.
        if (hostFamily(old.host.orEmpty()) == hostFamily(new.host.orEmpty())) points += 30
        if ("token=" in candidate.lowercase()) points += 10
        return points
    }

    /**
     * The query is ignored, so "edge1.h/a.m3u8?t=1" and "edge2.h/a.m3u8?t=2" share the base
     * "edge.h/a.m3u8".
     */
    private fun base(url: String): String {
        val parsed = url.parsed() ?: return url.substringBefore('?')
        return "${hostFamily(parsed.host.orEmpty())}${parsed.path}"
    }

    private fun String.parsed(): java.net.URI? = runCatching { java.net.URI(this) }.getOrNull()
    /**
     * Removing digits makes numbered mirrors such as edge1 and edge2 one family.
     */
    private fun hostFamily(host: String): String = host.lowercase().replace(Regex("\\d"), "")

    /**
     * State for one sniff run. Mutable fields are changed only under the lock and only while
     * completed is false; hits keeps the order in which URLs were first seen.
     */
    private data class Session(
        val channelId: Int,
        val hint: String,
        val referenceUrl: String,
        val callback: (String?, String?, String?) -> Unit,
        val hits: LinkedHashSet<String> = linkedSetOf(),
        var completed: Boolean = false,
        var requests: Int = 0,
        val hosts: LinkedHashMap<String, Int> = linkedMapOf(),
        var blockedMedia: Int = 0,
        var pageLoads: Int = 0,
        var blockedNavs: Int = 0,
        var swRequests: Int = 0,
        var consoleError: String = "",
        val blockedTargets: LinkedHashSet<String> = linkedSetOf(),
        var pageError: String? = null,
        val referers: MutableMap<String, String> = linkedMapOf(),
    )

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 25000L
        private const val HIT_SETTLE_MS = 1200L
        // A hit at 80 or more ends the run early, e.g. same folder plus same host family (50 +
        // 30); 50 is only the acceptance bar used when picking.
        private const val LIKELY_MATCH_SCORE = 80
        private const val MIN_ACCEPT_SCORE = 50
        private const val TOP_HOSTS = 8
        private const val MAX_BLOCKED_SHOWN = 3
        private const val CONSOLE_MAX_CHARS = 90
        private val MEDIA_SUFFIXES = listOf(".ts", ".m4s", ".mp4", ".m4v", ".m4a", ".aac", ".mp3", ".webm", ".mkv", ".mov", ".flv", ".avi")
    }
}
