package com.veltera.danskan.practice

/**
 * A guided one-on-one conversation lesson the teacher walks the learner
 * through.
 *
 * The teacher reads [opening] and the answer is judged against
 * [keywords].
 *
 * @property scenarioId the scenario this lesson extends, or null for
 *   lessons not tied to one.
 * @property introduction guidance spoken before the opening, so the
 *   learner knows what is expected. Empty when there is none.
 * @property openingTranslation Icelandic translation of the opening,
 *   or null.
 * @property keywords the key words expected in the answer.
 * @property suggestions sample extensions the learner can use beyond the
 *   bare keywords.
 */
data class ConversationLesson(
    val id: String,
    val title: String,
    val opening: String,
    val context: String,
    val level: Int = 1,
    val scenarioId: String? = null,
    val introduction: String = "",
    val openingTranslation: String? = null,
    val keywords: List<LessonLine> = emptyList(),
    val suggestions: List<LessonLine> = emptyList(),
)
