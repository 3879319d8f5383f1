/*
 * Draws a conversation practice screen from a ConversationController's state flow: a header with
 * voice, speed and report buttons, the message list, optional suggestions, the record or stop
 * control, and finish and save actions. Controller actions are wrapped in callable classes
 * remembered per controller, so the same instances are passed on each recomposition. Every way
 * back goes through one leave function, which asks first when a finished conversation is unsaved.
 * A second dialog hosts SpeechSettings, which reports voice and speed changes through configure.
 */
package com.veltera.danskan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltera.danskan.network.Voice
import com.veltera.danskan.practice.ConversationController
import com.veltera.danskan.practice.ConversationPhase
import kotlin.math.roundToInt

private val labels = ComposableSingletonsConversationScreen

@Composable
fun ConversationScreen(controller: ConversationController, back: () -> Unit, configure: (Voice, Float) -> Unit, report: () -> Unit) {
    val state by controller.state.collectAsStateWithLifecycle()
    // The pointerInput block below is keyed only on the controller, so it is not restarted when
    // the phase changes; the press handler reads the current phase through this State.
    val phase = rememberUpdatedState(state.phase)
    // Most actions are enabled only in READY, so they are blocked while recording, responding or
    // playing.
    val ready = state.phase == ConversationPhase.READY
    // Plain remember, not saveable, so an open dialog closes when the activity is recreated.
    var leaving by remember { mutableStateOf(false) }
    var voiceOpen by remember { mutableStateOf(false) }
    // One instance serves both the retry button and the confirm button of the leave dialog.
    val retrySave = remember(controller) { ConversationRetrySaveReference(controller) }
    // A finished conversation that isn't saved asks before it is left.
    val leave = { if (state.finished && !state.saved) leaving = true else back() }
    // The system back gesture takes the same path as the back button, including the unsaved-result
    // prompt.
    BackHandler(onBack = leave)
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow(verticalArrangement = Arrangement.Center) {
            TextButton(leave, content = labels.backTextButton)
            // Speed is shown as a percentage, for example 0.85 becomes 85%.
            TextButton({ voiceOpen = true }) { Text("${state.voice.displayName} · ${(state.speed * 100).roundToInt()}%") }
            TextButton(report, content = labels.reportProblemTextButton)
        }
        Text(state.lesson.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        state.score?.let { Text("Framburður: ${scoreText(it)} / 100") }
        val messages = state.messages
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by their position, and every item gets a null content type.
            items(messages.size, ConversationItemKeyLambda({ index, _ -> index }, messages), ConversationItemContentTypeLambda(messages)) {
                conversationItemCard(it, messages, state, ready, controller)
            }
        }
        if (!state.finished) {
            // Suggestions are shown only when the support settings allow them for the lesson's
            // level.
            if (state.support.shown(state.lesson.level)) {
                val listen = remember(controller) { ConversationSuggestionListenReference(controller) }
                state.suggestions.forEach { suggestion ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(suggestion.danish, fontWeight = FontWeight.SemiBold)
                            Text(suggestion.icelandic, style = MaterialTheme.typography.bodySmall)
                        }
                        // Suggestions can be listened to only in READY.
                        TextButton({ listen(suggestion.danish) }, enabled = ready, content = labels.listenToSuggestionTextButton)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Tillögur")
                Switch(state.support.suggestionsEnabled, remember(controller) { ConversationToggleSuggestionsReference(controller) }, enabled = ready)
                TextButton(remember(controller) { ConversationRequestHelpReference(controller) }, enabled = ready,
                    content = labels.requestHelpTextButton)
            }
        }
        when (state.phase) {
            // RESPONDING and PLAYING both offer a button that calls stop; any other phase shows
            // the record button, unless the conversation is finished.
            ConversationPhase.RESPONDING -> Button(controller::stop, content = labels.stopResponseButton)
            ConversationPhase.PLAYING -> Button(controller::stop, content = labels.stopPlaybackButton)
            else -> if (!state.finished) {
                MicrophoneGate(labels.allowMicButton, labels.openMicSettingsTextButton) {
                    // Presses go to recordPress together with the phase State, so a press started
                    // in one phase sees later phase changes.
                    RecordButton(state.phase == ConversationPhase.RECORDING, Modifier.pointerInput(controller) {
                        detectTapGestures(onPress = { recordPress(controller, phase, it) })
                    })
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Playing back your own take needs both READY and a stored recording.
            OutlinedButton(controller::listenToSelf, enabled = ready && state.hasRecording, content = labels.yourRecordingOutlinedButton)
            // Three messages: the opening, one answer and its reply.
            Button(controller::finish, enabled = ready && !state.finished && state.messages.size >= 3, content = labels.finishButton)
            // Retrying the save is offered only after finishing, while nothing is saved.
            if (state.finished && !state.saved) Button(retrySave, enabled = ready, content = labels.retrySaveButton)
        }
        if (state.saved) Text("Samtalið er vistað í framvindunni.")
        state.error?.let { ErrorMessage(it) }
    }
    if (leaving) {
        // Confirm retries the save, dismiss leaves without saving, and tapping outside only closes
        // the dialog and stays on the screen.
        AlertDialog(
            onDismissRequest = { leaving = false },
            confirmButton = { TextButton({ leaving = false; retrySave() }, content = labels.retrySaveTextButton) },
            dismissButton = { TextButton({ leaving = false; back() }, content = labels.leaveWithoutSavingTextButton) },
            title = labels.saveFailedText,
            text = labels.unsavedResultText,
        )
    }
    // The dialog reads voice and speed from the current state, so the slider follows each
    // configure call as the state updates.
    if (voiceOpen) {
        AlertDialog(
            onDismissRequest = { voiceOpen = false },
            confirmButton = { TextButton({ voiceOpen = false }, content = labels.closeTextButton) },
            title = labels.voiceAndSpeedText,
            text = { SpeechSettings(state.voice, state.speed, ready, configure) },
        )
    }
}

/** Voice and speed, as the view model's configure takes them (0.6-1.3). */
@Composable
internal fun SpeechSettings(voice: Voice, speed: Float, enabled: Boolean, configure: (Voice, Float) -> Unit) {
    // Each change sends both values and keeps the other one as it is; choosing a voice sends the
    // current speed along with it.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        VoiceChoice(voice, enabled) { configure(it, speed) }
        Text("Hraði: ${(speed * 100).roundToInt()}%")
        // The slider is limited to 0.6 to 1.3, and the label rounds, so 1.254 shows as 125%.
        Slider(speed, { configure(voice, it) }, enabled = enabled, valueRange = 0.6f..1.3f)
    }
}
