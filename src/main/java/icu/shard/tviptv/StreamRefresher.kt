/*
 * Keeps each sniffable channel's stream URL fresh by ticking on the main-looper Handler about once
 * a minute. Each tick asks StreamCache to promote due staged URLs, then, if no sniff is in flight,
 * starts one sniff for the first channel whose cache needs it and whose backoff delay has passed.
 * The sniff callback records the failure or saves the URL, then schedules the next tick after one
 * second. start must be called before anything is scheduled, and stop cancels both the pending
 * tick and the sniffer.
 */
package icu.shard.tviptv

import android.content.Context
import android.os.Handler
import android.os.Looper

class StreamRefresher(
    context: Context,
    private val sniffer: M3u8Sniffer,
    private val onStreamsChanged: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val cache = StreamCache(context)
    private var started = false
    /**
     * Id of the channel whose sniff is in flight. Null lets the next tick start one, so at most
     * one sniff runs at a time.
     */
    private var activeChannelId: Int? = null
    /**
     * Epoch seconds of each channel's last sniff or manual fallback. A missing entry counts as 0,
     * so a never-tried channel passes the retry check at once.
     */
    private val lastAttempt = HashMap<Int, Long>()
    // Fallos consecutivos de sniff por canal, para el retroceso exponencial.
    private val failures = HashMap<Int, Int>()
    // Referer devuelto por el último sniff exitoso de cada canal.
    private val referers = HashMap<Int, String>()
    private var sourceChannels: List<Channel> = emptyList()

    fun updateChannels(channels: List<Channel>) {
        // Only channels that are new or whose sniffUrl changed lose their failure count.
        val previousSniff = sourceChannels.associate { it.id to it.sniffUrl }
        // Canal cambiado (nuevo sniffUrl): el retroceso anterior no aplica.
        channels.forEach { channel ->
            if (previousSniff[channel.id] != channel.sniffUrl) failures.remove(channel.id)
        }
        sourceChannels = channels
        // If the in-flight channel is gone or lost its sniffUrl, its sniff is cancelled so another
        // channel can use the slot.
        if (activeChannelId != null && channels.none { it.id == activeChannelId && it.sniffUrl != null }) {
            sniffer.cancel()
            activeChannelId = null
        }
        // An immediate tick checks the new list without waiting a full minute.
        if (started) schedule(0)
    }

    fun resolveAll(channels: List<Channel>): List<Channel> {
        // Each copy takes its streamUrl from cache.resolve, and the input list is left as is.
        return channels.map { channel -> channel.copy(streamUrl = cache.resolve(channel)) }
    }

    fun start() {
        if (started) return
        started = true
        schedule(0)
    }

    fun stop() {
        started = false
        handler.removeCallbacks(tickRunnable)
        sniffer.cancel()
        activeChannelId = null
    }

    fun destroy() {
        stop()
        sniffer.destroy()
    }

    // Cuenta regresiva del stream del canal; null si el canal no existe.
    fun countdown(channelId: Int): StreamCountdown? =
        sourceChannels.find { it.id == channelId }?.let {
            cache.countdown(it, StreamCache.nowSeconds(), REFRESH_MARGIN_SECONDS)
        }

    fun isRefreshing(channelId: Int): Boolean = activeChannelId == channelId

    // Referer a pasar al player: null si ningún sniff lo ha aportado.
    fun refererFor(channelId: Int): String? = referers[channelId]

    // Descarta la URL local guardada y vuelve al proxy al instante.
    // Devuelve true si cambio la URL activa.
    fun fallbackNow(channelId: Int): Boolean {
        val channel = sourceChannels.find { it.id == channelId } ?: return false
        val changed = cache.discardCurrent(channel)
        if (changed) {
            // Counts as an attempt, so the retry delay holds off an immediate sniff of the same
            // channel.
            lastAttempt[channelId] = StreamCache.nowSeconds()
            RemoteLog.send("SNIFF canal=\"${channel.name}\" URL local falló; usando proxy")
            onStreamsChanged()
        }
        return changed
    }

    private val tickRunnable = Runnable { tick() }

    private fun tick() {
        handler.removeCallbacks(tickRunnable)
        if (!started) return

        val now = StreamCache.nowSeconds()
        var changed = false
        // Every sniffable channel is checked for promotion. onStreamsChanged fires once
        // afterwards, however many changed.
        sourceChannels.filter { it.sniffUrl != null }.forEach { channel ->
            val promotion = cache.promoteIfDue(channel, now, PROMOTE_MARGIN_SECONDS)
            if (promotion.changed) {
                changed = true
                val how = if (promotion.usedFallback) "proxy de respaldo" else "token renovado"
                RemoteLog.send("SNIFF canal=\"${channel.name}\" cambio automático a $how")
            }
        }
        if (changed) onStreamsChanged()

        if (activeChannelId == null) {
            // Only the first eligible channel in list order is sniffed. With 2 failures,
            // lastAttempt 100 and now 200, the gap of 100 is under 120 s, so that channel is
            // skipped.
            val next = sourceChannels.firstOrNull { channel ->
                channel.sniffUrl != null &&
                    cache.shouldSniff(channel, now, REFRESH_MARGIN_SECONDS) &&
                    now - (lastAttempt[channel.id] ?: 0L) >= retryDelay(channel.id)
            }
            if (next != null) sniff(next, now)
        }

        schedule(TICK_MS)
    }

    private fun sniff(channel: Channel, now: Long) {
        val page = channel.sniffUrl ?: return
        // Set before calling the sniffer so a tick during the sniff cannot start a second one.
        activeChannelId = channel.id
        lastAttempt[channel.id] = now
        RemoteLog.send("SNIFF canal=\"${channel.name}\" obteniendo URL desde la TV")
        sniffer.sniff(channel.id, page, channel.sniffHint) { url, referer, diagnosis ->
            activeChannelId = null
            if (url == null) {
                // The count is raised before the message below, so the logged delay is the one
                // that now applies: the third failure shows 240 / 60 = 4 min.
                val fails = (failures[channel.id] ?: 0) + 1
                failures[channel.id] = fails
                RemoteLog.send(
                    "SNIFF canal=\"${channel.name}\" sin m3u8: $diagnosis; se mantiene proxy " +
                        "(fallo $fails, reintento en ${retryDelay(channel.id) / 60} min)",
                )
            } else {
                failures.remove(channel.id)
                // A null referer keeps the earlier one.
                if (referer != null) referers[channel.id] = referer
                val applied = cache.saveSniffed(channel, url, StreamCache.nowSeconds())
                when {
                    !applied.accepted -> RemoteLog.send(
                        "SNIFF canal=\"${channel.name}\" URL rechazada por vencimiento/antigüedad",
                    )
                    applied.staged -> RemoteLog.send(
                        "SNIFF canal=\"${channel.name}\" próximo token preparado",
                    )
                    applied.currentChanged -> RemoteLog.send(
                        "SNIFF canal=\"${channel.name}\" URL local activada ($diagnosis)",
                    )
                }
                // Only a change to the active URL notifies. A staged token waits for promoteIfDue
                // in tick.
                if (applied.currentChanged) {
                    onStreamsChanged()
                }
            }
            // Siguiente canal casi de inmediato.
            if (started) schedule(1_000)
        }
    }

    // 1 min base, doblando hasta 30 min con fallos consecutivos (1,2,4,...).
    private fun retryDelay(channelId: Int): Long {
        val fails = failures[channelId] ?: 0
        if (fails == 0) return RETRY_SECONDS
        // Three failures give 1 shl 2 = 4, which is 240 s. Six failures give 32 × 60 = 1920,
        // capped to 1800. The shift is capped at 10 so large counts cannot overflow it.
        val multiplier = 1L shl (fails - 1).coerceAtMost(MAX_BACKOFF_DOUBLINGS)
        return (RETRY_SECONDS * multiplier).coerceAtMost(MAX_RETRY_SECONDS)
    }

    private fun schedule(delayMs: Long) {
        // Removing first keeps at most one pending tick. After stop, started is false and nothing
        // is posted.
        handler.removeCallbacks(tickRunnable)
        if (started) handler.postDelayed(tickRunnable, delayMs)
    }

    companion object {
        const val REFRESH_MARGIN_SECONDS = 30L * 60
        private const val MAX_RETRY_SECONDS = 30L * 60 // techo del reintento con backoff
        private const val MAX_BACKOFF_DOUBLINGS = 10 // acota el shift
        private const val PROMOTE_MARGIN_SECONDS = 2L * 60
        private const val RETRY_SECONDS = 60L
        private const val TICK_MS = 60_000L
    }
}
