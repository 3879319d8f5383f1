/*
 * Fetches audio bytes and plays them at the state's speed, then reports any error and resets the
 * phase to READY, but only while generation still equals the caller's revision.
 */
package com.veltera.danskan.practice

import java.util.concurrent.CancellationException

internal suspend fun PracticeController.play(
    audio: suspend () -> ByteArray,
    revision: Long,
    onFinished: () -> Unit,
) {
    try {
        val bytes = audio()
        // A newer request has replaced this one; leave the state to it.
        if (generation != revision) return
        playback.play(bytes, state.value.speed)
        if (generation == revision) onFinished()
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being stored as an
        // error.
        throw exception
    } catch (exception: Exception) {
        if (generation == revision) {
            mutableState.value = state.value.copy(error = exception.message())
        }
    } finally {
        if (generation == revision) mutableState.value = state.value.copy(phase = PracticePhase.READY)
    }
}
