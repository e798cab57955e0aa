/*
 * Holds the outcome of saving a sniffed URL: accepted, made current, or staged.
 */
package icu.shard.tviptv

data class CacheSaveResult(
    val accepted: Boolean,
    val currentChanged: Boolean,
    val staged: Boolean
)
