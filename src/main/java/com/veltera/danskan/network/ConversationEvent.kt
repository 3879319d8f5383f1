/*
 * Closed set of events a conversation exchange can yield: heard text, a reply, or audio.
 */
package com.veltera.danskan.network

import com.veltera.danskan.practice.ConversationReply

/**
 * Sealed, so a when over these events can be exhaustive without an else branch.
 */
sealed interface ConversationEvent {
    data class Heard(val text: String) : ConversationEvent
    data class Reply(val reply: ConversationReply) : ConversationEvent
    data class Audio(val language: String, val text: String, val bytes: ByteArray) : ConversationEvent
}
