/*
 * Holds a reference URL plus current and staged next stream URLs with their expiries.
 */
package icu.shard.tviptv

internal data class StreamState(
    val refUrl: String,
    val currentUrl: String?,
    val currentExpiresAt: Long?,
    val nextUrl: String?,
    val nextExpiresAt: Long?,
    val nextFetchedAt: Long?,
)
