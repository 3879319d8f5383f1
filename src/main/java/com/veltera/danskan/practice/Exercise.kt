/*
 * Describes one practice exercise and derives values from its lines. key joins the id, a line
 * index and that line's Danish text after personalizing it with a name, so an index outside lines
 * throws.
 */
package com.veltera.danskan.practice

data class Exercise(
    val id: String,
    val title: String,
    val category: String,
    val kind: String = "scripted",
    val lines: List<LessonLine> = emptyList(),
    val guidance: String = "",
    val introduction: String = "",
    val from: Int = 0,
    val through: Int = 0,
    val pairs: List<LessonLine> = emptyList(),
    val questions: List<ListeningQuestion> = emptyList(),
    val scenario: Scenario? = null,
) {
    /** Identifies one line of this exercise, as personalized with [name]. */
    fun key(index: Int, name: String = ""): String = "$id|$index|${lines[index].personalized(name).danish}"

    /**
     * The kinds quiz and listening both count as quizzes; the default kind, scripted, does not.
     */
    val isQuiz: Boolean get() = kind == "quiz" || kind == "listening"

    /** Indices of the lines spoken by the learner. */
    val learnerIndices: List<Int> get() = lines.indices.filter { lines[it].speaker == "learner" }

    companion object {
        /**
         * Takes id, title and lines from FoundationLesson and leaves every other field at its
         * default, so its kind is scripted.
         */
        val foundation = Exercise(
            id = FoundationLesson.id,
            title = FoundationLesson.title,
            category = "grunnur",
            lines = FoundationLesson.lines,
        )
    }
}
