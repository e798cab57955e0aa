package icu.shard.tviptv

/**
 * streamUrl is what plays now (resolveAll fills it); fallbackUrl is the proxy URL. A null
 * sniffUrl means the channel is never sniffed; sniffHint is the URL shape sniffs are scored
 * against.
 */
data class Channel(
    val id: Int,
    val name: String,
    val streamUrl: String,
    val fallbackUrl: String,
    val sniffUrl: String?,
    val sniffHint: String,
)
