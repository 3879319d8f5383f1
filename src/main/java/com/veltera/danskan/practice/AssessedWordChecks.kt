package com.veltera.danskan.practice

import java.util.Locale

/** A word with non-empty normalized text and a finite score between 0 and 100. */
val AssessedWord.valid: Boolean
    get() = normalizedWord(text).isNotEmpty() &&
        score.isFinite() &&
        score in 0.0..100.0

/**
 * A word counts as correctly pronounced only when it is valid, its score is at least 70 and
 * its error class is "None" or "Mispronunciation".
 */
val AssessedWord.passed: Boolean
    get() = valid && score >= 70.0 &&
        error in setOf("None", "Mispronunciation")

/** Lowercases a word and trims leading/trailing punctuation, leaving inner punctuation intact. */
internal fun normalizedWord(text: String): String = text
    .trim { !it.isLetterOrDigit() }
    .lowercase(Locale.ROOT)
