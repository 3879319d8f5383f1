package com.veltera.danskan.practice

/**
 * One word's pronunciation result. [score] is 0–100; [error] is the word's error class,
 * "None" when there is none. A word counts as passed only when [score] is at least 70 and
 * [error] is one of "None" or "Mispronunciation".
 */
data class AssessedWord(
    val text: String,
    val score: Double,
    val error: String = "None",
)
