/*
 * Finds standalone 10- or 13-digit runs in a URL and reads 13-digit ones as milliseconds. It keeps
 * values within the epoch bounds and returns the largest, or null if none qualify.
 */
package icu.shard.tviptv

internal object TokenUtil {
    private val timestamp = Regex("(?<!\\d)(\\d{13}|\\d{10})(?!\\d)")
    private const val MIN_EPOCH = 1_577_836_800L // 2020-01-01
    private const val MAX_EPOCH = 2_051_222_400L // 2035-01-01

    fun expiryEpochSeconds(url: String): Long? = timestamp.findAll(url)
        .mapNotNull { match ->
            val number = match.value.toLongOrNull() ?: return@mapNotNull null
            val seconds = if (match.value.length == 13) number / 1000 else number
            seconds.takeIf { it in MIN_EPOCH..MAX_EPOCH }
        }
        .maxOrNull()
}
