package com.veltera.danskan.practice

/** The result of one assessed hands-free attempt, ready to save. */
data class HandsfreeAttempt(
    val exercise: Exercise,
    val index: Int,
    val words: List<AssessedWord>,
    val score: Double,
    val learnerName: String,
)
