/*
 * Holds one chat entry's role and text, optionally with its structured reply.
 */
package com.veltera.danskan.practice

data class ConversationMessage(
    val role: String,
    val text: String,
    val reply: ConversationReply? = null,
    val language: String = "da",
)
