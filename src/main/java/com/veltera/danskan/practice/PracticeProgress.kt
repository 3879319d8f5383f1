package com.veltera.danskan.practice

import kotlin.math.roundToInt

/**
 * Immutable state; every update returns a new copy and leaves this instance unchanged.
 */
data class PracticeProgress(
    val lineIndex: Int = 0,
    val records: Map<String, LineRecord> = emptyMap(),
    val lessonId: String = FoundationLesson.id,
    val positions: Map<String, Int> = emptyMap(),
    val numberSets: Map<String, List<Int>> = emptyMap(),
    val runs: Map<String, LessonRun> = emptyMap(),
    val completions: Map<String, Int> = emptyMap(),
    val learnerName: String = "",
    val conversations: List<ConversationResult> = emptyList(),
    val study: StudyData = StudyData(),
) {
    /** Records a finished voice conversation and queues its review examples
     *  for study; a passed scenario (score unset or at least 70) advances the
     *  0-2 lesson ladder. Idempotent by conversation id. */
    fun withConversation(result: ConversationResult): PracticeProgress {
        require(result.id.isNotBlank() && result.completedAt >= 0L)
        result.score?.let { s -> require(s.isFinite() && s in 0.0..100.0) }
        // A repeated id returns unchanged, so review examples are not queued twice and the
        // scenario is not counted twice.
        if (conversations.any { it.id == result.id }) return this
        val scenarioId = result.scenarioId
        // A conversation without a scenario never counts; an unscored one counts as passed.
        val finished = scenarioId != null && (result.score == null || result.score >= 70.0)
        val study = result.reviewExamples.fold(study) { acc, example ->
            acc.queue(example.danish, example.icelandic, result.completedAt)
        }
        return copy(
            conversations = conversations + result,
            completions = if (finished) completions + (scenarioId!! to
                ((completions[scenarioId] ?: 0) + 1).coerceAtMost(2)) else completions,
            study = study,
        )
    }

    /** Stores an assessed pronunciation, keeping the best score. */
    fun assessed(key: String, words: List<AssessedWord>, score: Double): PracticeProgress {
        require(score.isFinite() && score in 0.0..100.0 && words.isNotEmpty())
        require(words.all { it.valid })
        val previous = records[key]
        // Best keeps the highest score; for example, a previous best of 80 and a new 65 give score
        // 65, best 80.
        val record = LineRecord(score, maxOf(score, previous?.best ?: score),
            (previous?.attempts ?: 0) + 1, words.toList())
        return copy(records = records + (key to record))
    }

    /** Records whether an exercise was answered correctly. */
    fun recordResult(id: String, index: Int, passed: Boolean): PracticeProgress {
        val run = runs[id] ?: LessonRun()
        // Results are frozen once the run is finished.
        require(!run.finished)
        return copy(runs = runs + (id to run.copy(results = run.results + (index to passed))))
    }

    /** Counts a finished lesson toward the 0-2 stage ladder, once, and only
     *  when all graded exercises were right. */
    fun finish(id: String, required: List<Int>): PracticeProgress {
        val run = runs[id] ?: LessonRun()
        // A second finish is a no-op, so one run cannot count twice.
        if (run.finished) return this
        // An empty list is never perfect, although all() on an empty list is true.
        val perfect = required.isNotEmpty()
            && required.all { run.results[it] == true }
        return copy(
            runs = runs + (id to run.copy(finished = true)),
            completions = if (perfect) completions + (id to
                ((completions[id] ?: 0) + 1).coerceAtMost(2)) else completions,
        )
    }

    /** Percent progress over the given lessons (0-2 stage ladder, capped). */
    fun percent(ids: List<String>): Int =
        if (ids.isEmpty()) 0
        else (ids.sumOf { (completions[it] ?: 0).coerceAtMost(2) } * 50.0 / ids.size).roundToInt()
}
