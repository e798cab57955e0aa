package icu.shard.tviptv

import android.os.Looper
import android.widget.TextView
import android.widget.VideoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The start command (see README): launches MainActivity in Robolectric with the shipped
 * channels.json, lets the main looper run past the first sniff's timeout and prints the screen.
 * It asserts nothing, so its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        for (seconds in listOf(0L, 1L, 29L)) {
            looper.idleFor(Duration.ofSeconds(seconds))
            val info = activity.findViewById<TextView>(R.id.info_name)!!.text.toString().replace("\n", " | ")
            val url = ReflectionHelpers.getField<Any>(activity.findViewById<VideoView>(R.id.player_view)!!, "mUri")
            println("[pantalla] info_name: $info; player_view: $url")
        }
    }
}
