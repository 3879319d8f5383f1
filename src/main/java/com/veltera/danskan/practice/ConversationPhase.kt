/*
 * Names the conversation's possible phases: ready, recording, responding, playing and saving.
 */
package com.veltera.danskan.practice

enum class ConversationPhase { READY, RECORDING, RESPONDING, PLAYING, SAVING }
