/*
 * Tracks a spaced-review step, where a pass moves up one interval and a failure resets to step 0.
 */
package com.veltera.danskan.practice

data class ReviewItem(val text: String, val explanation: String?, val step: Int, val nextAt: Long) {
    init {
        require(text.isNotBlank() && step in intervals.indices && nextAt >= 0L)
    }

    /**
     * For example, passing step 1 gives step 2 due 7 days from now. Passing step 3 returns null.
     */
    fun after(passed: Boolean, now: Long): ReviewItem? {
        val next = if (passed) step + 1 else 0
        return if (next > intervals.lastIndex)
            null
        else copy(step = next, nextAt = now + intervals[next])
    }

    companion object {
        val intervals = listOf(1L, 3L, 7L, 30L).map { it * 24L * 60L * 60L * 1000L }
        const val sessionLimit = 6
    }
}
