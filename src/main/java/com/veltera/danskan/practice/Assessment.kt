package com.veltera.danskan.practice

/**
 * Pronunciation assessment for one sentence's recording. [words] are the per-word scores;
 * [score] is the optional overall score.
 */
data class Assessment(
    val text: String,
    val words: List<AssessedWord>,
    val score: Double? = null,
)
