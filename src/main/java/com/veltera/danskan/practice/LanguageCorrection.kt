package com.veltera.danskan.practice

/** One correction: what the learner said, the corrected form, and an explanation. */
data class LanguageCorrection(
    val said: String,
    val corrected: String,
    val explanation: String,
)
