package com.veltera.danskan.practice

import com.veltera.danskan.network.Voice

/**
 * Defaults describe a fresh session: ASK page, READY phase, empty draft, first card.
 */
data class StudyViewState(
    val data: StudyData,
    val page: StudyPage = StudyPage.ASK,
    val phase: StudyPhase = StudyPhase.READY,
    val draft: String = "",
    val error: String? = null,
    val pendingSave: Boolean = false,
    /** Backend TTS voice. */
    val voice: Voice = Voice.FREJA,
    /** Playback speed (1.0 normal). */
    val speed: Float = 1.0f,
    /** Review cards of the current sitting. */
    val reviewItems: List<ReviewItem> = emptyList(),
    val reviewIndex: Int = 0,
    /** Review result: null while answering, then passed true or false. */
    val reviewPassed: Boolean? = null,
    /** Word level results of the card in progress. */
    val reviewWords: List<AssessedWord> = emptyList()
) {
    /**
     * Null when reviewItems is empty or reviewIndex falls outside it; getOrNull never throws.
     */
    val review: ReviewItem? get() = reviewItems.getOrNull(reviewIndex)

    /** True when idle and no save is pending. */
    val ready: Boolean get() = phase == StudyPhase.READY && !pendingSave
}
