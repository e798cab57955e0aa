/*
 * Holds the seconds left on Current and whether a usable Next is staged.
 */
package icu.shard.tviptv

data class StreamCountdown(
    val remainingSeconds: Long,
    val nextReady: Boolean
)
