package com.veltera.danskan.network

import com.veltera.danskan.practice.SavedQuestion
import com.veltera.danskan.practice.TeacherAnswer

/**
 * The tutor service.
 */
interface TeacherService {
    /**
     * One turn of the conversation, with the turns that came before it.
     */
    suspend fun ask(question: String, history: List<SavedQuestion>): TeacherAnswer

    /**
     * Text from a recording of the learner, for a question they spoke.
     */
    suspend fun transcribe(audio: ByteArray): String
}
