package com.veltera.danskan.practice

import com.veltera.danskan.network.Voice

// Everything the learner sees — the line, what they said, how it
// scored — is computed here once.
data class PracticeViewState(
    val progress: PracticeProgress = PracticeProgress(),
    val phase: PracticePhase = PracticePhase.READY,
    val words: List<AssessedWord> = emptyList(),
    val error: String? = null,
    val hasRecording: Boolean = false,
    val voice: Voice = Voice.FREJA,
    val speed: Float = 1f,
    val lesson: Exercise = Exercise.foundation,
    val quiz: QuizRun? = null,
    val numberHeard: String? = null,
    val numberCorrect: Boolean? = null,
) {

    /**
     * An index past the end, or an empty lesson, yields a blank line rather than null, so
     * everything derived below still has a line to work from.
     */
    val line: LessonLine
        get() = (lesson.lines.getOrNull(progress.lineIndex) ?: LessonLine("", ""))
            .personalized(progress.learnerName)

    /**
     * Built anew on every read from the personalized line; number lines pass true.
     */
    val scoring: SentenceScoring
        get() = SentenceScoring(line.danish, progress.learnerName, line.number != null)

    /**
     * Rebuilt on every read from the current words and scoring.
     */
    val retry: WordRetry
        get() = WordRetry(Assessment("", words), scoring)

    // The one word still owing. Hidden on a number line.
    val target: String?
        get() = if (line.number == null) retry.target else null

    // The learner has said the whole line — and, on a number line,
    // named the number.
    val complete: Boolean
        get() = scoring.passed(words) && (line.number == null || numberCorrect == true)

    val score: Double?
        get() = scoring.score(words)

    // The stored record for the current line, if the lesson has any lines.
    val record: LineRecord?
        get() = if (lesson.lines.isEmpty()) null
        else progress.records[lesson.key(progress.lineIndex, progress.learnerName)]
}
