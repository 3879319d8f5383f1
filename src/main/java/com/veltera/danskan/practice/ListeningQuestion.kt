package com.veltera.danskan.practice

/**
 * A multiple-choice question about a Danish line, with its answer,
 * alternatives and explanation.
 */
data class ListeningQuestion(
    val id: String,
    val danish: String,
    val prompt: String,
    val answer: String,
    val alternatives: List<String>,
    val explanation: String,
)
