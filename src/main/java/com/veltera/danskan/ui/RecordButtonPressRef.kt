/*
 * Handles a press on the record button as a suspending gesture callback, reading the practice
 * phase through a Compose State at press time.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import com.veltera.danskan.practice.PracticeController
import com.veltera.danskan.practice.PracticePhase

internal class RecordButtonPressRef(
    private val controller: PracticeController,
    private val currentPhase: State<PracticePhase>,
) : suspend (PressGestureScope, Offset) -> Unit {
    // Records while held: a release finishes the recording, a cancelled press pauses it.
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // Reads the State when the press begins, so a phase other than READY starts no recording.
        if (currentPhase.value != PracticePhase.READY) return
        controller.startRecording()
        // tryAwaitRelease suspends until the pointer lifts, returning true, or the gesture is
        // cancelled, returning false.
        if (scope.tryAwaitRelease()) controller.finishRecording() else controller.pause()
    }
}
