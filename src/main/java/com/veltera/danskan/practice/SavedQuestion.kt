/*
 * Stores a question with its answer and offers accent-insensitive text search over the question,
 * answer and example sentences.
 */
package com.veltera.danskan.practice

import java.text.Normalizer

data class SavedQuestion(
    val id: String,
    val question: String,
    val answer: TeacherAnswer,
    val createdAt: Long,
    val inGlossary: Boolean = false
) {
    init { require(id.isNotBlank() && question.isNotBlank() && createdAt >= 0L) }

    fun matches(query: String): Boolean = listOf(question, answer.text)
        .plus(answer.examples.flatMap { example -> listOf(example.danish, example.icelandic) })
        .joinToString(" ")
        .normalized()
        .contains(query.normalized())

    private companion object {
        // NFD splits accented letters so their marks can be removed, for example á becomes a. The
        // letters ð, þ, æ and ø do not decompose, so they are replaced by hand after lowercasing.
        fun String.normalized() = Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .replace("ð", "d")
            .replace("þ", "th")
            .replace("æ", "ae")
            .replace("ø", "o")
            .trim()
    }
}
