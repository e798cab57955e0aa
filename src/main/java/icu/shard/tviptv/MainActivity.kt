/*
 * Builds the channel list from the channels.json asset and plays one channel at a time in the
 * VideoView. It hands that list to a StreamRefresher, which owns a sniffer attached to the
 * player's parent layout. Each Channel starts with streamUrl equal to its fallbackUrl, and every
 * play asks the refresher through resolveAll for the URL to use instead. The refresher's change
 * callback replays only when that URL differs from the one stored in playing. onStart and onStop
 * start and stop the refresher and a once-a-second info redraw, onDestroy destroys the refresher,
 * and key presses move index round the list.
 */
package icu.shard.tviptv

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import org.json.JSONObject

/**
 * Reads the shipped channels.json, sets the sniffer and the refresher going and plays the
 * selected channel in player_view.
 */
class MainActivity : Activity() {
    /**
     * Main-looper handler that carries infoTick, so showInfo always runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var player: VideoView
    private lateinit var info: TextView
    private lateinit var refresher: StreamRefresher
    private var channels: List<Channel> = emptyList()
    private var index = 0
    /**
     * URL last given to the player, compared in the refresher callback so a notification that
     * resolves to the same URL does not restart playback.
     */
    private var playing: String? = null

    // La información del canal se actualiza cada segundo mientras la actividad está visible.
    private val infoTick = object : Runnable {
        override fun run() {
            showInfo()
            // Reposts itself, so the loop runs until onStop removes it.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        player = findViewById(R.id.player_view)!!
        info = findViewById(R.id.info_name)!!

        // Reads the whole asset as text; a missing asset, malformed JSON or a missing channels
        // array throws out of onCreate.
        val settings = JSONObject(assets.open("channels.json").bufferedReader().use { it.readText() })
        // optString yields an empty string when logUrl is absent, and RemoteLog.send ignores a
        // blank url, so logging is then off.
        RemoteLog.url = settings.optString("logUrl")
        val list = settings.getJSONArray("channels")
        // Maps items in array order, so index is the position in the JSON list.
        channels = (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            val fallback = item.getString("fallbackUrl")
            // An absent or empty sniffUrl becomes null; an absent sniffHint stays an empty string.
            Channel(
                id = item.getInt("id"),
                name = item.getString("name"),
                streamUrl = fallback,
                fallbackUrl = fallback,
                sniffUrl = item.optString("sniffUrl").ifEmpty { null },
                sniffHint = item.optString("sniffHint"),
            )
        }

        val sniffer = M3u8Sniffer(this, player.parent as FrameLayout)
        // Re-resolves the current channel on each notification and replays only if its URL
        // changed, e.g. after a sniff or after a fallback to the proxy.
        refresher = StreamRefresher(this, sniffer) {
            currentChannel().let { if (it.streamUrl != playing) play(it) }
        }
        // Gives the refresher the list before the first play() resolves against it.
        refresher.updateChannels(channels)
        // Si el reproductor falla con la URL local, se vuelve al proxy.
        player.setOnErrorListener { _, _, _ ->
            refresher.fallbackNow(channels[index].id)
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            true
        }
        play()
    }

    override fun onStart() {
        super.onStart()
        refresher.start()
        handler.post(infoTick)
    }

    override fun onStop() {
        handler.removeCallbacks(infoTick)
        refresher.stop()
        super.onStop()
    }

    override fun onDestroy() {
        refresher.destroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val step = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> 1
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
            else -> return super.onKeyDown(keyCode, event)
        }
        // Adding channels.size keeps the sum non-negative before the modulo: with 3 channels,
        // index 0 and step -1 give (0 - 1 + 3) % 3 = 2, the last channel.
        index = (index + step + channels.size) % channels.size
        play()
        return true
    }

    /**
     * Resolves a one-element list and single() takes its only result, so the refresher decides
     * which URL the current channel plays.
     */
    private fun currentChannel(): Channel = refresher.resolveAll(listOf(channels[index])).single()

    private fun play(channel: Channel = currentChannel()) {
        playing = channel.streamUrl
        // The Referer header is sent only when the refresher holds one for this channel; otherwise
        // headers is null.
        val headers = refresher.refererFor(channel.id)?.let { mapOf("Referer" to it) }
        player.setVideoURI(Uri.parse(channel.streamUrl), headers)
        player.start()
        showInfo()
    }

    /**
     * The name comes from the unresolved list entry; the countdown line is added only when the
     * refresher returns one, and "actualizando…" only while that channel is being refreshed.
     */
    private fun showInfo() {
        val channel = channels[index]
        info.text = buildString {
            append(channel.name)
            refresher.countdown(channel.id)?.let {
                // Minutes and zero-padded seconds: 1198 remaining seconds print as 19:58.
                append("\nvence en %d:%02d".format(it.remainingSeconds / 60, it.remainingSeconds % 60))
                append(if (it.nextReady) " · próximo token listo" else " · sin próximo token")
            }
            if (refresher.isRefreshing(channel.id)) append("\nactualizando…")
        }
    }
}
