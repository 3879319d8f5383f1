/*
 * Holds an editable feedback form in a StateFlow and sends it once through a FeedbackSender on the
 * supplied scope. The comment and audio choice can change only while no send is running and
 * nothing has been sent yet. send marks the form busy, launches the upload, then records either
 * success or an error message. stop cancels the launched job.
 */
package com.veltera.danskan.practice

import com.veltera.danskan.network.FeedbackSender
import com.veltera.danskan.network.ServiceFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedbackController(
    private val scope: CoroutineScope,
    snapshot: FeedbackSnapshot,
    private val version: String,
    private val device: String,
    private val sender: FeedbackSender
) {
    private val mutableState = MutableStateFlow(FeedbackState(snapshot))
    val state: StateFlow<FeedbackState> = mutableState.asStateFlow()
    private var operation: Job? = null

    fun comment(value: String) {
        if (!state.value.busy && !state.value.sent) {
            // Truncating to 4,000 characters matches the require in payload, so a 4,500-character
            // input keeps its first 4,000 and never trips that check.
            mutableState.value = state.value.copy(comment = value.take(4_000))
        }
    }

    fun includeAudio(value: Boolean) {
        if (!state.value.busy && !state.value.sent) {
            // Audio can only be switched on when the snapshot actually holds a recording.
            mutableState.value = state.value.copy(includeAudio = value && state.value.snapshot.audio != null)
        }
    }

    fun send() {
        val current = state.value
        if (current.busy || current.sent) return
        mutableState.value = current.copy(busy = true, error = null)
        operation = scope.launch {
            try {
                // The payload uses the values captured before launch, so edits that arrive later
                // are not sent.
                sender.send(current.snapshot.payload(current.comment, current.includeAudio, version, device))
                // If the job was cancelled while the send was finishing, this throws instead of
                // marking the form as sent.
                ensureActive()
                mutableState.value = state.value.copy(sent = true)
            } catch (cancelled: CancellationException) {
                // Rethrowing lets cancellation end the coroutine instead of being shown as a send
                // error.
                throw cancelled
            } catch (failure: Exception) {
                // A ServiceFailure with a null message, or any other exception, shows the fixed
                // fallback text.
                val message = (failure as? ServiceFailure)?.message ?: "Sendingin var ekki staðfest. Athugasemdin er enn hér. Þú getur prófað aftur."
                mutableState.value = state.value.copy(error = message)
            } finally {
                // Reads the current state, so the sent flag or error set above is kept while busy
                // is cleared.
                mutableState.value = state.value.copy(busy = false)
            }
        }
    }

    fun stop() {
        operation?.cancel()
    }
}
