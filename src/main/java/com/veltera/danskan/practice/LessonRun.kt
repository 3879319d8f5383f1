package com.veltera.danskan.practice

/** Per-item results of a lesson attempt and whether it was finished. */
data class LessonRun(
    val results: Map<Int, Boolean> = emptyMap(),
    val finished: Boolean = false,
)
