/*
 * Keeps one JSON record per channel id in SharedPreferences, holding a Current and a Next stream
 * URL with optional expiry seconds, tied to the channel's sniffUrl. Every public method is
 * synchronized and starts with stateFor, which resets the record when the stored reference no
 * longer matches sniffUrl. saveSniffed fills the slots, while resolve, promoteIfDue and
 * discardCurrent move Next into Current or clear both. shouldSniff and countdown change nothing
 * beyond that reset and tell callers when to sniff again or how much time is left. A null expiry
 * counts as never expiring.
 */
package icu.shard.tviptv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Per-channel cache of sniffed stream URLs with a Current slot and a staged Next slot.
 *
 * A usable current stream is never overwritten. The same URL can refresh the current expiry
 * in place; a different, longer-lived token is staged as Next and promoted at the safety
 * boundary or once Current is no longer usable.
 */
class StreamCache(context: Context) {
    /**
     * All channels share this one private preference file, each under its own key.
     */
    private val prefs = context.getSharedPreferences("shard_tv_streams", Context.MODE_PRIVATE)

    /** @return the cached URL if one is usable, otherwise the channel's fallback URL. */
    @Synchronized
    fun resolve(channel: Channel, now: Long = nowSeconds()): String {
        // Channels without a sniff reference never touch the cache.
        val ref = channel.sniffUrl ?: return channel.fallbackUrl
        val state = stateFor(channel)

        // A null expiry counts as usable, so such a URL keeps being returned until it is replaced
        // or discarded.
        if (usable(state.currentUrl, state.currentExpiresAt, now)) return state.currentUrl!!

        // Current is blank or expired but Next is still valid, so Next is promoted and persisted,
        // and later calls return it directly.
        if (usable(state.nextUrl, state.nextExpiresAt, now)) {
            val promoted = StreamState(
                refUrl = state.refUrl,
                currentUrl = state.nextUrl,
                currentExpiresAt = state.nextExpiresAt,
                nextUrl = null,
                nextExpiresAt = null,
                nextFetchedAt = null
            )
            write(channel.id, promoted)
            return promoted.currentUrl!!
        }

        // Neither slot is usable: clear any stale entries before falling back.
        if (state.currentUrl != null || state.nextUrl != null) {
            // Writing only when a slot is set avoids a preference write on every call once the
            // record is empty.
            write(channel.id, emptyState(ref))
        }
        return channel.fallbackUrl
    }

    /** Does this channel currently need a fresh sniff? A usable current or staged Next suppresses it. */
    @Synchronized
    fun shouldSniff(channel: Channel, now: Long, refreshMarginSeconds: Long): Boolean {
        if (channel.sniffUrl == null) return false

        val state = stateFor(channel)
        // A Current that is not usable means a sniff is needed right away.
        return if (!usable(state.currentUrl, state.currentExpiresAt, now)) {
            true
        } else {
            val current = state.currentExpiresAt
            // Example: expiry 1000, now 900 and margin 120 leave 100 seconds, which is inside the
            // margin, so a sniff is requested only if Next is not already usable; a null expiry
            // never requests one.
            if (current == null || current - now > refreshMarginSeconds) false
            else !usable(state.nextUrl, state.nextExpiresAt, now)
        }
    }

    /** Store only strictly-better tokens and never demote a valid current playback stream. */
    @Synchronized
    fun saveSniffed(channel: Channel, url: String, now: Long): CacheSaveResult {
        val ref = channel.sniffUrl ?: return CacheSaveResult(false, false, false)
        // A null expiry skips the lifetime check below and later counts as never expiring.
        val expiry = TokenUtil.expiryEpochSeconds(url)
        // Example: at now 1000 the token must expire after 1060, or it is rejected.
        if (expiry != null && expiry <= now + MIN_NEW_TOKEN_LIFETIME_SECONDS) {
            return CacheSaveResult(false, false, false)
        }

        val state = stateFor(channel)
        // An empty or expired Current is replaced outright, and any staged Next is dropped.
        if (!usable(state.currentUrl, state.currentExpiresAt, now)) {
            write(
                channel.id,
                StreamState(
                    refUrl = ref,
                    currentUrl = url,
                    currentExpiresAt = expiry,
                    nextUrl = null,
                    nextExpiresAt = null,
                    nextFetchedAt = null
                )
            )
            return CacheSaveResult(true, true, false)
        }

        // The same URL as Current overwrites only the stored expiry with the new one; Next is
        // kept.
        if (url == state.currentUrl) {
            write(channel.id, state.copy(currentExpiresAt = expiry))
            return CacheSaveResult(true, false, false)
        }

        val activeExpiry = state.currentExpiresAt
        // A different URL must outlive Current to be staged, and the comparison is skipped when
        // either expiry is null. Example: with Current at 2000, a new 1900 is rejected and a new
        // 2500 is staged.
        if (activeExpiry != null && expiry != null && expiry <= activeExpiry) {
            return CacheSaveResult(false, false, false)
        }

        // Staging replaces any earlier Next, whatever its expiry.
        write(
            channel.id,
            state.copy(nextUrl = url, nextExpiresAt = expiry, nextFetchedAt = now)
        )
        return CacheSaveResult(true, false, true)
    }

    /** Promote a staged Next when the active token reached the safety boundary. */
    @Synchronized
    fun promoteIfDue(channel: Channel, now: Long, safetySeconds: Long): PromotionResult {
        if (channel.sniffUrl == null) return PromotionResult(false, false)
        val state = stateFor(channel)
        // A Current with no expiry is never due.
        val expiry = state.currentExpiresAt ?: return PromotionResult(false, false)
        // Example: expiry 1030, now 1000 and safety 60 leave 30 seconds, so promotion is due.
        if (expiry - now > safetySeconds) return PromotionResult(false, false)

        if (usable(state.nextUrl, state.nextExpiresAt, now)) {
            write(
                channel.id,
                StreamState(
                    refUrl = state.refUrl,
                    currentUrl = state.nextUrl,
                    currentExpiresAt = state.nextExpiresAt,
                    nextUrl = null,
                    nextExpiresAt = null,
                    nextFetchedAt = null
                )
            )
            return PromotionResult(true, false)
        }

        // No usable staged successor: clear the slots so playback uses the fallback URL.
        return if (state.currentUrl != null) {
            write(channel.id, emptyState(state.refUrl))
            PromotionResult(true, true)
        } else {
            PromotionResult(false, false)
        }
    }

    /**
     * Returns the seconds left on a usable Current once it is inside the visible margin, otherwise
     * null. nextReady tells whether a usable Next is waiting. Example: expiry 1045, now 1000 and
     * margin 60 give remainingSeconds 45.
     */
    @Synchronized
    fun countdown(channel: Channel, now: Long, visibleMarginSeconds: Long): StreamCountdown? {
        if (channel.sniffUrl == null) return null
        val state = stateFor(channel)
        if (!usable(state.currentUrl, state.currentExpiresAt, now)) return null
        val expiry = state.currentExpiresAt ?: return null
        val remaining = expiry - now
        if (remaining > visibleMarginSeconds) return null
        return StreamCountdown(
            remainingSeconds = remaining.coerceAtLeast(0L),
            nextReady = usable(state.nextUrl, state.nextExpiresAt, now)
        )
    }

    /** Clears both slots; returns whether anything was stored. */
    @Synchronized
    fun discardCurrent(channel: Channel): Boolean {
        if (channel.sniffUrl == null) return false
        val state = stateFor(channel)
        // When there is nothing to clear, no write happens and the method returns false.
        if (state.currentUrl == null && state.nextUrl == null) return false
        write(channel.id, emptyState(state.refUrl))
        return true
    }

    private fun stateFor(channel: Channel): StreamState {
        val ref = channel.sniffUrl ?: return emptyState("")
        val stored = read(channel.id)
        // A record stored for a different sniffUrl, or one that failed to parse, is replaced by an
        // empty record, so tokens for an old reference are never served.
        if (stored != null && stored.refUrl == ref) return stored
        return emptyState(ref).also { write(channel.id, it) }
    }

    private fun read(channelId: Int): StreamState? {
        val raw = prefs.getString(key(channelId), null) ?: return null
        return try {
            val json = JSONObject(raw)
            StreamState(
                refUrl = json.optString("refUrl", ""),
                currentUrl = json.nullableString("currentUrl"),
                currentExpiresAt = json.nullableLong("currentExpiresAt"),
                nextUrl = json.nullableString("nextUrl"),
                nextExpiresAt = json.nullableLong("nextExpiresAt"),
                nextFetchedAt = json.nullableLong("nextFetchedAt")
            )
        } catch (e: Exception) {
            // Malformed JSON reads as no record, which stateFor then overwrites.
            null
        }
    }

    private fun write(channelId: Int, state: StreamState) {
        val json = JSONObject().apply {
            put("refUrl", state.refUrl)
            putNullable("currentUrl", state.currentUrl)
            putNullable("currentExpiresAt", state.currentExpiresAt)
            putNullable("nextUrl", state.nextUrl)
            putNullable("nextExpiresAt", state.nextExpiresAt)
            putNullable("nextFetchedAt", state.nextFetchedAt)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the change.
        prefs.edit().putString(key(channelId), json.toString()).apply()
    }

    /**
     * Blank URLs are never usable, and a null expiry always is; an expiry equal to now is already
     * unusable.
     */
    private fun usable(url: String?, expiresAt: Long?, now: Long): Boolean =
        !url.isNullOrBlank() && (expiresAt == null || expiresAt > now)

    private fun emptyState(refUrl: String) = StreamState(
        refUrl = refUrl,
        currentUrl = null,
        currentExpiresAt = null,
        nextUrl = null,
        nextExpiresAt = null,
        nextFetchedAt = null
    )
    private fun key(channelId: Int) = "channel_$channelId"

    /**
     * Blank strings read back as null, which matches the rule in usable.
     */
    private fun JSONObject.nullableString(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    /**
     * Zero or negative stored values read back as null, which usable then treats as no expiry.
     */
    private fun JSONObject.nullableLong(name: String): Long? =
        if (isNull(name) || !has(name)) null else optLong(name).takeIf { it > 0L }

    private fun JSONObject.putNullable(name: String, value: Any?) {
        // JSONObject.NULL stores an explicit null so that isNull detects it on read.
        put(name, value ?: JSONObject.NULL)
    }

    companion object {
        /** A sniffed token must stay valid at least this long to be accepted. */
        private const val MIN_NEW_TOKEN_LIFETIME_SECONDS = 60L

        /**
         * Uses whole epoch seconds, the unit that every expiry comparison here relies on.
         */
        fun nowSeconds(): Long = System.currentTimeMillis() / 1000
    }
}
