/*
 * Contract for a spoken exchange: given a lesson, prior messages, audio bytes and a voice, it
 * hands results back as ConversationEvents.
 */
package com.veltera.danskan.network

import com.veltera.danskan.practice.ConversationLesson
import com.veltera.danskan.practice.ConversationMessage

interface ConversationSpeech {
    /**
     * Returns Unit, so the suspending receive callback is the only way results reach the caller.
     */
    suspend fun converse(
        lesson: ConversationLesson,
        history: List<ConversationMessage>,
        audio: ByteArray,
        voice: Voice,
        receive: suspend (ConversationEvent) -> Unit
    )
}
