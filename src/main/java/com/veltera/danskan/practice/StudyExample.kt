package com.veltera.danskan.practice

/**
 * Bilingual example sentence: [danish] text with its [icelandic] translation.
 * [pronunciation] is an optional pronunciation guide; null when absent.
 */
data class StudyExample(
    val danish: String,
    val icelandic: String,
    val pronunciation: String? = null
)
