/*
 * Drives MainActivity under Robolectric against the shipped channels.json, with the wall clock
 * fixed at t0 before the activity is built so expiry timestamps count from a known instant. It
 * reads what the VideoView was given through its private mUri and mHeaders fields, and sends key
 * events through the activity. One test covers channel switching on proxy URLs; the other feeds a
 * sniffed playlist into the sniffer's web view and follows it through playback and the countdown,
 * then back to the proxy after a player error.
 */
package icu.shard.tviptv

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

// The app's classes are instrumented so that their clock is Robolectric's.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["icu.shard.tviptv"])
class MainActivityTest {
    /**
     * Seconds, multiplied by 1000 for setCurrentTimeMillis; sniffed expiries below are written as
     * t0 plus an offset.
     */
    private val t0 = 1_800_000_000L

    /**
     * Declared before the activity property, and Kotlin runs initializers in declaration order, so
     * the clock is set before onCreate runs.
     */
    init {
        SystemClock.setCurrentTimeMillis(t0 * 1000)
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val player = activity.findViewById<VideoView>(R.id.player_view)!!
    private val info = activity.findViewById<TextView>(R.id.info_name)!!
    private val looper = shadowOf(Looper.getMainLooper())

    private fun playing() = ReflectionHelpers.getField<Uri>(player, "mUri").toString()
    private fun headers() = ReflectionHelpers.getField<Map<String, String>?>(player, "mHeaders")
    private fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    @Test
    fun startsOnTheFirstChannelAndSwitchesWithTheDpad() {
        // Nothing has been sniffed yet, so channel one plays its proxy URL.
        assertEquals("http://proxy.example.com/live/1.m3u8", playing())
        assertTrue(info.text.startsWith("Canal Uno"))
        // UP moves index 0 to 1; the two DOWN presses then go 1 to 0 and wrap from 0 to 2, the
        // third channel, whose info shows only its name.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("http://proxy.example.com/live/2.m3u8", playing())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("http://proxy.example.com/live/3.m3u8", playing())
        assertEquals("Canal Tres", info.text.toString())
    }

    @Test
    fun sniffedUrlPlaysWithItsRefererUntilThePlayerFails() {
        // Idling lets the started refresher begin sniffing channel one, so the info shows the
        // refreshing line.
        looper.idle()
        assertEquals("Canal Uno\nactualizando…", info.text.toString())
        val page = PageRequests(player.parent as FrameLayout)
        // The expiry is 1200 s after t0, i.e. 20 minutes.
        val sniffed = "https://edge7.cdn.example.com/uno/index.m3u8?exp=${t0 + 1200}"
        page.load(sniffed, referer = "https://tv.example.com/canal-uno")
        // 1200 ms is enough for the sniff to settle on this URL, which then plays with the page's
        // Referer.
        looper.idleFor(Duration.ofMillis(1200))
        assertEquals(sniffed, playing())
        assertEquals(mapOf("Referer" to "https://tv.example.com/canal-uno"), headers())
        // About 2.2 s have passed since t0, so 1198 s remain, shown as 19:58, and no Next is
        // staged.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("Canal Uno\nvence en 19:58 · sin próximo token", info.text.toString())

        // Fires the player's error listener, which calls fallbackNow; the change callback then
        // replays the proxy URL.
        shadowOf(player).onErrorListener.onError(null, 1, 0)
        assertEquals("http://proxy.example.com/live/1.m3u8", playing())
    }
}
