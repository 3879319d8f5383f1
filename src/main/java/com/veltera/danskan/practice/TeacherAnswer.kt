package com.veltera.danskan.practice

/** Answer text plus its example sentence pairs; text and every pair must be non-blank. */
data class TeacherAnswer(
    val text: String,
    val examples: List<StudyExample>,
    val category: String = ""
) {
    init {
        // Throws IllegalArgumentException on blank text or a blank example side; category may stay
        // blank.
        require(text.isNotBlank() &&
            examples.all { it.danish.isNotBlank() && it.icelandic.isNotBlank() })
    }
}
