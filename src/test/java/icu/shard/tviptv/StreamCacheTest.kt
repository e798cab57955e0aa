/*
 * Pins StreamCache's rules for a channel's current and staged next sniffed URLs, with now fixed at
 * an absolute second and expiries taken from the exp query parameter. The cache uses the
 * Robolectric application context, and a second StreamCache on the same context sees the same
 * stored state. Outcomes are compared as whole CacheSaveResult, PromotionResult and
 * StreamCountdown values.
 */
package icu.shard.tviptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StreamCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cache = StreamCache(context)
    private val channel = Channel(1, "Uno", "proxy", "http://proxy/1", "https://page/1", "")
    private val now = 1_800_000_000L

    private fun url(name: String, expiry: Long?) =
        "https://cdn.example/uno/$name.m3u8" + (expiry?.let { "?exp=$it" } ?: "")

    @Test
    fun saveSniffedKeepsOnlyBetterTokens() {
        // Has 60 s left and is rejected; a with 600 s becomes current; the same URL again is
        // accepted but not as a new current; b with 500 s, shorter than the current, is rejected.
        assertFalse(cache.saveSniffed(channel, url("a", now + 60), now).accepted)
        assertEquals(CacheSaveResult(true, true, false), cache.saveSniffed(channel, url("a", now + 600), now))
        assertEquals(CacheSaveResult(true, false, false), cache.saveSniffed(channel, url("a", now + 600), now))
        assertEquals(CacheSaveResult(false, false, false), cache.saveSniffed(channel, url("b", now + 500), now))
        // 13 digits are milliseconds.
        assertEquals(CacheSaveResult(true, false, true), cache.saveSniffed(channel, url("c", (now + 900) * 1000), now))
        assertEquals(CacheSaveResult(true, false, true), cache.saveSniffed(channel, url("d", null), now))
        assertEquals(url("a", now + 600), cache.resolve(channel, now))

        // Once Current has expired a new URL replaces it, and the staged Next goes with it.
        val later = now + 700
        // At now + 700, a has expired, so e with 100 s left becomes current and its countdown
        // reports no next.
        assertEquals(CacheSaveResult(true, true, false), cache.saveSniffed(channel, url("e", later + 100), later))
        assertEquals(StreamCountdown(100, false), cache.countdown(channel, later, 1800))
    }

    @Test
    fun promoteIfDueAtTheBoundary() {
        // a expires at +600 and b at +3600, with a margin of 120 s.
        cache.saveSniffed(channel, url("a", now + 600), now)
        cache.saveSniffed(channel, url("b", now + 3600), now)
        assertEquals(PromotionResult(false, false), cache.promoteIfDue(channel, now, 120))
        // At +480, a has exactly 120 s left and is promoted, so the boundary counts as due.
        assertEquals(PromotionResult(true, false), cache.promoteIfDue(channel, now + 480, 120))
        assertEquals(url("b", now + 3600), cache.resolve(channel, now + 480))

        // At +3500, b has 100 s left and no next; the result's second flag is true and resolve
        // returns the fallback.
        assertEquals(PromotionResult(true, true), cache.promoteIfDue(channel, now + 3500, 120))
        assertEquals("http://proxy/1", cache.resolve(channel, now + 3500))
    }

    @Test
    fun resolvePromotesLazilyThenFallsBack() {
        cache.saveSniffed(channel, url("a", now + 600), now)
        cache.saveSniffed(channel, url("b", now + 1200), now)
        // At +700, a has expired and resolve promotes b itself; at +1300 both have expired.
        assertEquals(url("b", now + 1200), cache.resolve(channel, now + 700))
        assertEquals("http://proxy/1", cache.resolve(channel, now + 1300))
        // Nothing is left to discard, so discardCurrent returns false.
        assertFalse(cache.discardCurrent(channel))
    }

    @Test
    fun countdownWithinTheMargin() {
        cache.saveSniffed(channel, url("a", now + 3600), now)
        // With 3600 s left and an 1800 s margin there is no countdown; at +2600, 1000 s remain and
        // it appears, turning nextReady true once b is saved.
        assertNull(cache.countdown(channel, now, 1800))
        assertEquals(StreamCountdown(1000, false), cache.countdown(channel, now + 2600, 1800))
        cache.saveSniffed(channel, url("b", now + 7200), now + 2600)
        assertEquals(StreamCountdown(1000, true), cache.countdown(channel, now + 2600, 1800))
    }

    @Test
    fun stateOutlivesTheCacheButNotAChangedSniffUrl() {
        cache.saveSniffed(channel, url("a", now + 600), now)
        // A fresh StreamCache reads a, so state lives outside the instance.
        assertEquals(url("a", now + 600), StreamCache(context).resolve(channel, now))

        val moved = channel.copy(sniffUrl = "https://page/other")
        // A changed sniffUrl calls for a sniff, and the stored URL is dropped for both the moved
        // channel and the original one.
        assertTrue(StreamCache(context).shouldSniff(moved, now, 1800))
        assertEquals("http://proxy/1", cache.resolve(moved, now))
        assertEquals("http://proxy/1", cache.resolve(channel, now))
    }
}
