/*
 * Exercises M3u8Sniffer on its own. A sniff is started for one page and hint, then PageRequests
 * replays the page's requests into the sniffer's WebViewClient, and the looper clock is advanced
 * to reach either the settle delay or the 25 s timeout. The callback's url, referer and diagnosis
 * are kept in result, which stays null until the sniffer reports. The tests fix which playlist is
 * chosen, the wording of the diagnosis and which main-frame navigations are blocked.
 */
package icu.shard.tviptv

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class M3u8SnifferTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val container = FrameLayout(activity)
    private val sniffer = M3u8Sniffer(activity, container)
    /**
     * Built right after the sniffer and before any sniff, so the sniffer's web view is already the
     * container's first child.
     */
    private val page = PageRequests(container)
    private val looper = shadowOf(Looper.getMainLooper())
    private var result: Triple<String?, String?, String?>? = null

    /**
     * Starts a sniff for channel 1, idles so the posted page load runs, and checks that the web
     * view loaded the page URL.
     */
    private fun sniff(hint: String) {
        sniffer.sniff(1, "https://tv.example.com/uno", hint) { url, referer, diagnosis ->
            result = Triple(url, referer, diagnosis)
        }
        looper.idle()
        assertEquals("https://tv.example.com/uno", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun likelyPlaylistSettlesWithItsReferer() {
        sniff("https://edge1.cdn.example.com/uno/index.m3u8")
        // Page and script requests get null, so the web view loads them itself; the .ts segment
        // gets an octet-stream response, and the playlist gets a non-null one.
        assertNull(page.load("https://tv.example.com/uno"))
        assertNull(page.load("https://tv.example.com/player.js?v=2"))
        assertEquals("application/octet-stream", page.load("https://edge1.cdn.example.com/uno/seg1.ts")?.mimeType)
        val playlist = "https://edge2.cdn.example.com/uno/chunks.m3u8?token=abc"
        assertNotNull(page.load(playlist, referer = "https://tv.example.com/uno"))

        // 1200 ms after the playlist request the sniff has settled, well before the timeout, with
        // a diagnosis counting 1 m3u8 among 4 requests.
        looper.idleFor(Duration.ofMillis(1200))
        assertEquals(Triple(playlist, "https://tv.example.com/uno", "1 m3u8 de 4 pedidos"), result)
    }

    @Test
    fun lowScoresOnDifferentBasesGiveNothingAtTheTimeout() {
        // Both playlists are on hosts other than the hint's, score 0 against the minimum of 50,
        // and so nothing is reported at 24 s; at 25 s the result arrives with a null url.
        sniff("https://cdn.example.com/uno/index.m3u8")
        page.load("https://ads.example.net/a/promo.m3u8")
        page.load("https://other.example.org/b/live.m3u8")
        looper.idleFor(Duration.ofSeconds(24))
        assertNull(result)
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(result!!.first)
        assertTrue(result!!.third!!, result!!.third!!.startsWith("2 pedidos, 2 m3u8, mejor 0 pts (mínimo 50)"))
    }

    @Test
    fun mainFrameNavigationsAreBlockedUnlessRedirects() {
        // A main-frame redirect is allowed (false), while a non-redirect navigation is blocked
        // (true) and named by host in the diagnosis at the timeout.
        sniff("")
        assertFalse(page.navigate("https://tv.example.com/login", redirect = true))
        assertTrue(page.navigate("https://ads.example.net/pop", redirect = false))
        looper.idleFor(Duration.ofSeconds(25))
        assertTrue(result!!.third!!, "1 saltos bloqueados (ads.example.net)" in result!!.third!!)
    }
}
