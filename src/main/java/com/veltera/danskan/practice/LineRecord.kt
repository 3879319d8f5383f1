package com.veltera.danskan.practice

/**
 * Latest and best pronunciation scores for one line, with the number of
 * attempts and the assessed words.
 */
data class LineRecord(
    val latest: Double,
    val best: Double,
    val attempts: Int,
    val words: List<AssessedWord>,
)
