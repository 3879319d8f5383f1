/*
 * Immutable practice-conversation screen state, starting with the lesson's opening as an assistant
 * message.
 */
package com.veltera.danskan.practice

import com.veltera.danskan.network.Voice

data class ConversationViewState(
    val lesson: ConversationLesson,
    val messages: List<ConversationMessage> = listOf(ConversationMessage("assistant", lesson.opening)),
    val phase: ConversationPhase = ConversationPhase.READY,
    val support: SpeakingSupport = SpeakingSupport(),
    val assessments: List<Assessment?> = emptyList(),
    val finished: Boolean = false,
    val goalReached: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
    val hasRecording: Boolean = false,
    val voice: Voice = Voice.FREJA,
    val speed: Float = 1f,
    val learnerName: String = "",
) {
    /**
     * Averages non-null scores only; none gives null, not NaN. Scores 0.5 and 1.0 give 0.75.
     */
    val score: Double? get() = assessments.mapNotNull { it?.score }.takeIf { it.isNotEmpty() }?.average()
    /**
     * Uses the last message's reply suggestions, else the lesson's defaults.
     */
    val suggestions: List<LessonLine> get() = messages.lastOrNull()?.reply?.suggestions ?: lesson.suggestions
}
