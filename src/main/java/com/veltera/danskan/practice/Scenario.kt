/*
 * Immutable value holding an opening, a context string and LessonLine keywords.
 */
package com.veltera.danskan.practice

data class Scenario(
    val opening: String,
    val context: String,
    val keywords: List<LessonLine>
)
