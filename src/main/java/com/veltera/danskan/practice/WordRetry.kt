package com.veltera.danskan.practice

/**
 * Word by word retry of an assessment.
 *
 * The target is the first scored word that has not passed yet. A retry
 * counts only when the new assessment, ignoring insertions, holds exactly
 * one word that matches the target, is valid and is marked as correct or
 * a mispronunciation.
 */
class WordRetry(
    val original: Assessment,
    val scoring: SentenceScoring
) {
    var words: List<AssessedWord> = scoring.evaluated(original.words)
        private set

    val targetIndex: Int?
        get() = words.indices.firstOrNull {
            // Words that normalize to empty text are never targets.
            normalizedWord(words[it].text).isNotEmpty() &&
                !scoring.isUnscored(words[it].text) &&
                !words[it].passed
        }

    val target: String?
        get() = targetIndex?.let { words[it].text }

    val score: Double?
        get() = scoring.score(words)

    val complete: Boolean
        get() = scoring.passed(words)

    fun apply(assessment: Assessment): Boolean {
        // False once every scored word has already passed.
        val index = targetIndex ?: return false
        val substitutes = assessment.words.filter { it.error != "Insertion" }
        // Zero or several non-insertion words reject the retry.
        val returned = substitutes.singleOrNull() ?: return false
        val matchesTarget = normalizedWord(returned.text) ==
            normalizedWord(words[index].text)
        if (!matchesTarget || !returned.valid ||
            returned.error !in setOf("None", "Mispronunciation")
        ) {
            return false
        }
        val merged = words.toMutableList()
        // Keeps the sentence's own text; only the result fields come from the retry.
        merged[index] = returned.copy(text = words[index].text)
        // A fresh list, so lists handed out earlier stay unchanged.
        words = merged
        return true
    }
}
