/*
 * Structured reply: understood input, answer text with optional translation and help, corrections,
 * suggested lines, completion flag.
 */
package com.veltera.danskan.practice

data class ConversationReply(
    val understood: String,
    val language: String,
    val text: String,
    val translation: String?,
    val help: String?,
    val corrections: List<LanguageCorrection>,
    val suggestions: List<LessonLine>,
    val completed: Boolean,
)
