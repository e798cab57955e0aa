/*
 * Runs StreamRefresher with a real M3u8Sniffer on a detached container, with the wall clock fixed
 * at t0 and the looper clock advanced by hand. changes counts the refresher's change callbacks.
 * The three channels differ in sniffUrl: plain has none, while sniffed and other each name a page.
 * The tests cover sniffing one channel at a time with growing waits after timeouts, promotion of a
 * staged next on start, and fallbackNow followed by a delayed sniff.
 */
package icu.shard.tviptv

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// The app's classes are instrumented so that their clock is Robolectric's.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["icu.shard.tviptv"])
class StreamRefresherTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val container = FrameLayout(activity)
    private val looper = shadowOf(Looper.getMainLooper())
    private var changes = 0
    private val refresher = StreamRefresher(activity, M3u8Sniffer(activity, container)) { changes++ }
    /**
     * Built after the refresher's sniffer, so the sniffer's web view already exists as the
     * container's first child.
     */
    private val page = PageRequests(container)
    private val t0 = 1_800_000_000L

    private val plain = Channel(1, "Uno", "", "http://proxy/1", null, "")
    private val sniffed = Channel(2, "Dos", "", "http://proxy/2", "https://page/2", "")
    private val other = Channel(3, "Tres", "", "http://proxy/3", "https://page/3", "")

    /**
     * Runs after t0 is set, since it is declared above, and before each test body, so
     * StreamCache.nowSeconds starts at t0.
     */
    init {
        SystemClock.setCurrentTimeMillis(t0 * 1000)
    }

    /**
     * Seconds since t0 on the instrumented clock.
     */
    private fun seconds() = StreamCache.nowSeconds() - t0

    @Test
    fun sniffsOneChannelAtATimeAndBacksOffOnFailures() {
        // After start, only channel 2 sniffs: plain has no sniffUrl and other waits its turn, and
        // the web view loads page 2.
        refresher.updateChannels(listOf(plain, sniffed, other))
        refresher.start()
        looper.idle()
        assertTrue(refresher.isRefreshing(2))
        assertFalse(refresher.isRefreshing(3))
        assertEquals("https://page/2", shadowOf(page.webView).lastLoadedUrl)

        // Drops other so its sniffs do not interleave with channel 2's.
        refresher.updateChannels(listOf(plain, sniffed))
        val starts = mutableListOf<Long>()
        var refreshing = true
        // Steps 1 s at a time and records each second at which isRefreshing turns from false to
        // true, so a start is seen at the first whole second after it happens.
        while (starts.size < 3) {
            looper.idleFor(Duration.ofSeconds(1))
            if (refresher.isRefreshing(2) && !refreshing) starts += seconds()
            refreshing = refresher.isRefreshing(2)
        }
        // Each sniff times out after 25 s; ticks come each minute; the waits are 1, 2, 4 min.
        assertEquals(listOf(86L, 232L, 498L), starts)

        // A new sniffUrl starts the backoff afresh: after the fourth failure it waits 1 min, not 8.
        looper.idleFor(Duration.ofSeconds(25))
        // By now the fourth sniff, started at 498, has timed out; replacing the sniffUrl makes the
        // next sniff begin within 60 s and load the new page.
        refresher.updateChannels(listOf(sniffed.copy(sniffUrl = "https://page/2b")))
        looper.idleFor(Duration.ofSeconds(60))
        assertTrue(refresher.isRefreshing(2))
        assertEquals("https://page/2b", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun promotionAtTheBoundaryChangesTheStream() {
        val cache = StreamCache(activity)
        // Both are saved 1000 s before t0: the first becomes current with t0 + 100, the second is
        // staged as next with t0 + 7200.
        cache.saveSniffed(sniffed, "https://cdn/2.m3u8?exp=${t0 + 100}", t0 - 1000)
        cache.saveSniffed(sniffed, "https://cdn/2.m3u8?exp=${t0 + 7200}", t0 - 1000)
        refresher.updateChannels(listOf(sniffed))
        refresher.start()
        looper.idle()
        // Start promotes the staged URL at once, giving one change notification and no sniff.
        assertEquals(1, changes)
        assertEquals("https://cdn/2.m3u8?exp=${t0 + 7200}", refresher.resolveAll(listOf(sniffed))[0].streamUrl)
        assertFalse(refresher.isRefreshing(2))
    }

    @Test
    fun fallbackNowDropsTheCachedUrlAndWaitsBeforeSniffing() {
        // Saved with 7200 s left, so 30 s after start nothing has changed.
        StreamCache(activity).saveSniffed(sniffed, "https://cdn/2.m3u8?exp=${t0 + 7200}", t0)
        refresher.updateChannels(listOf(sniffed))
        refresher.start()
        looper.idleFor(Duration.ofSeconds(30))
        // Drops the cached URL, notifies once and resolves to the proxy.
        assertTrue(refresher.fallbackNow(2))
        assertEquals(1, changes)
        assertEquals("http://proxy/2", refresher.resolveAll(listOf(sniffed))[0].streamUrl)
        // The sniff does not start within 30 s of the fallback but has started within the
        // following 60 s.
        looper.idleFor(Duration.ofSeconds(30))
        assertFalse(refresher.isRefreshing(2))
        looper.idleFor(Duration.ofSeconds(60))
        assertTrue(refresher.isRefreshing(2))
    }
}
