package com.veltera.danskan.practice

/**
 * A line of a lesson with its Danish and Icelandic text, the speaker and an
 * optional number. Both texts may carry a "[nafn]" placeholder for the
 * learner's own name.
 */
data class LessonLine(
    val danish: String,
    val icelandic: String,
    val speaker: String = "learner",
    val number: Int? = null,
) {
    /** Substitutes the placeholder with the learner's own name, or "…" when it is blank. */
    fun personalized(name: String): LessonLine {
        // A blank or whitespace-only name becomes "…", so the placeholder never turns into empty
        // text.
        val fill = name.ifBlank { "…" }
        return copy(
            danish = danish.replace(NAME, fill),
            icelandic = icelandic.replace(NAME, fill),
        )
    }

    private companion object {
        /**
         * Matched literally rather than as a regex, so the brackets need no escaping.
         */
        const val NAME = "[nafn]"
    }
}
