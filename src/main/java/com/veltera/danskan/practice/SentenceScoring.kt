package com.veltera.danskan.practice

import java.text.Normalizer

/** The scoring rules for one spoken prompt.
 *
 *  On a sentence, "hav" and one- or two-letter words are not scored; on a
 *  single word or a number every word counts. Words matching the learner's
 *  own name, compared without diacritics, are left out of the score. */
class SentenceScoring(
    val reference: String,
    val learnerName: String = "",
    val isNumber: Boolean = false,
) {
    /**
     * An empty or whitespace-only reference splits into one part, so it is not a sentence, and
     * every word counts.
     */
    private val isSentence: Boolean = !isNumber && reference.trim().split(Regex("\\s+")).size > 1

    /** The parts of the learner's name, folded for comparison. */
    private val names: Set<String> = learnerName
        .split(Regex("\\s+"))
        .map { nameKey(it) }
        .filter { it.isNotEmpty() }
        .toSet()

    fun isUnscored(word: String): Boolean {
        val key = normalizedWord(word)
        // Only a sentence has unscored words.
        if (!isSentence) return false
        if (key == "hav") return true
        // An empty key is scored; a two-character key with a digit, such as "a2", is scored too.
        if (key.length !in 1..2) return false
        return key.all { it.isLetter() }
    }

    /** Leaves out inserted words and words matching the learner's name. */
    fun evaluated(words: List<AssessedWord>): List<AssessedWord> =
        words.filter { it.error != "Insertion" && nameKey(it.text) !in names }

    /**
     * The mean score of the graded words, or `null` when no word is graded
     * or any graded word is not valid.
     */
    fun score(words: List<AssessedWord>): Double? {
        val graded = this.evaluated(words).filter { !this.isUnscored(it.text) }
        if (graded.isEmpty()) return null
        // One invalid graded word voids the whole score instead of lowering the mean; valid scores
        // 80 and 60 give 70.0.
        if (!graded.all { it.valid }) return null
        return graded.map { it.score }.average()
    }

    /**
     * One verdict for the whole phrase: the graded words must match the
     * graded words of the reference, and every one of them must have passed.
     */
    fun passed(words: List<AssessedWord>): Boolean {
        val graded = this.evaluated(words).filter { !this.isUnscored(it.text) }
        // Reference words pass the same filters so both lists compare in order: a missing, extra
        // or swapped word fails even if each word passed.
        val key = (this.reference.split(Regex("\\s+")))
            .map { normalizedWord(it) }
            .filter { it.isNotEmpty() && !this.isUnscored(it) && nameKey(it) !in this.names }
        if (graded.isEmpty() || graded.map { normalizedWord(it.text) } != key) return false
        return graded.all { it.passed }
    }

    /**
     * NFD splits "ó" into "o" plus a combining mark, which is then stripped; "ø" and "æ" have no
     * decomposition and stay as they are.
     */
    private fun nameKey(text: String): String {
        val folded = Normalizer.normalize(normalizedWord(text), Normalizer.Form.NFD)
        return folded.replace(Regex("\\p{M}+"), "")
    }
}
