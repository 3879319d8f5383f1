/*
 * Drives recording from a press gesture, starting only when the phase is READY.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.veltera.danskan.practice.ConversationController
import com.veltera.danskan.practice.ConversationPhase

// Records while pressed; a release finishes the recording, a cancelled press stops it.
suspend fun PressGestureScope.recordPress(
    controller: ConversationController,
    currentPhase: State<ConversationPhase>,
    offset: Offset,
) {
    // The State is read when the press begins, so it sees the latest phase, and a press outside
    // READY does nothing.
    if (currentPhase.value != ConversationPhase.READY) return
    controller.startRecording()
    // tryAwaitRelease suspends until the pointer lifts, which returns true, or the gesture is
    // cancelled, which returns false.
    if (tryAwaitRelease()) {
        controller.finishRecording()
    } else {
        controller.stop()
    }
}
