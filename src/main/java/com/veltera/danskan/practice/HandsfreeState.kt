package com.veltera.danskan.practice

/** Everything the hands-free screen renders, one immutable object per state change. */
data class HandsfreeState(
    val phase: HandsfreePhase = HandsfreePhase.READY,
    val exercise: Exercise? = null,
    val line: LessonLine? = null,
    val round: Int = 0,
    val attempt: Int = 0,
    val words: List<AssessedWord> = emptyList(),
    val score: Double? = null,
    val passed: Boolean = false,
    val error: String? = null,
    /** A status line to show. */
    val message: String? = null,
)
