/*
 * Records a finished conversation's outcome; score, scenario and independence may each be absent.
 */
package com.veltera.danskan.practice

data class ConversationResult(
    val id: String,
    val scenarioId: String?,
    val score: Double?,
    val independent: Boolean?,
    val completedAt: Long,
    val reviewExamples: List<StudyExample> = emptyList(),
)
