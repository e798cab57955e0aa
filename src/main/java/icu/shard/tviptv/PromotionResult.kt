/*
 * Holds the outcome of a promotion check: whether the slots changed and whether they were cleared.
 */
package icu.shard.tviptv

data class PromotionResult(
    val changed: Boolean,
    val usedFallback: Boolean
)
