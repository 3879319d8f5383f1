/*
 * Holds one quiz question: Danish text, prompt, answer, options, listening flag.
 */
package com.veltera.danskan.practice

data class QuizItem(val danish: String, val prompt: String, val answer: String, val options: List<String>, val listening: Boolean, val explanation: String = "")
