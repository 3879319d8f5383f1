/*
 * Shows a dialog for sending a problem report about the current exercise, driven entirely by the
 * state that FeedbackController exposes. The dialog reads that state and hands every user action
 * (typing, ticking the audio box, sending) back to the controller, which updates the state that
 * drives the next recomposition. The busy flag locks the whole form while a send is in progress,
 * and the sent flag swaps the form for a thank-you view whose only button closes the dialog.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltera.danskan.practice.FeedbackController

@Composable
fun FeedbackDialog(
    controller: FeedbackController,
    close: () -> Unit
) {
    // The State holder is kept rather than its value, so the remembered lambdas below read
    // state.value when they are invoked and still see current flags even though their remember
    // keys never change.
    val state = controller.state.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = remember(state, close) {
            { if (!state.value.busy) close() }
        },
        confirmButton = {
            TextButton(
                onClick = remember(state, close, controller) {
                    { if (state.value.sent) close() else controller.send() }
                },
                enabled = !state.value.busy
            ) {
                // Sent is checked before busy, so if both flags are true the label reads as the
                // close action.
                Text(
                    when {
                        state.value.sent -> "Loka"
                        state.value.busy -> "Sendi…"
                        else -> "Senda tilkynningu"
                    }
                )
            }
        },
        dismissButton = {
            if (!state.value.sent) {
                // This button is only built before sending, so the finished view offers a single
                // button.
                TextButton(
                    onClick = close,
                    enabled = !state.value.busy
                ) {
                    Text("Hætta við")
                }
            }
        },
        title = {
            Text(if (state.value.sent) "Takk fyrir ábendinguna" else "Tilkynna vandamál")
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (state.value.sent) {
                    Text("Tilkynningin hefur verið send til okkar.")
                } else {
                    // The field's text always comes from controller state, so typed characters
                    // appear only once controller.comment has updated that state.
                    OutlinedTextField(
                        value = state.value.comment,
                        onValueChange = remember(controller) { controller::comment },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.value.busy,
                        label = { Text("Athugasemd") },
                        minLines = 3
                    )
                    // Discloses what the report carries: the comment, the account email, the
                    // exercise, the results shown here, and the app and phone versions.
                    Text(
                        "Þetta fer til Danskan á hello@support.example: athugasemdin, netfang aðgangsins, æfingin og niðurstöðurnar sem sjást hér ásamt app- og símaútgáfu.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text("Æfing: ${state.value.snapshot.exercise}")
                    // Each optional snapshot detail is rendered only when it is non-null.
                    state.value.snapshot.reference?.let { reference ->
                        Text(reference)
                    }
                    state.value.snapshot.prompt?.let { prompt ->
                        Text("Síðasta spurning: $prompt")
                    }
                    state.value.snapshot.score?.let { score ->
                        Text("Einkunn í appinu: ${scoreText(score)} / 100")
                    }
                    if (state.value.snapshot.words.isNotEmpty()) {
                        // Per-word scores go on one line, for example two words give "text: score
                        // · text: score", with each score formatted by scoreText.
                        Text(
                            state.value.snapshot.words.joinToString(" · ") { word ->
                                "${word.text}: ${scoreText(word.score)}"
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    state.value.snapshot.error?.let { error ->
                        Text(error, style = MaterialTheme.typography.bodySmall)
                    }
                    // The audio checkbox is offered only when the snapshot holds a recording.
                    // Otherwise a note says that no recording is attached.
                    if (state.value.snapshot.audio != null) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Checkbox(
                                checked = state.value.includeAudio,
                                onCheckedChange = remember(controller) { controller::includeAudio },
                                enabled = !state.value.busy
                            )
                            // The Row aligns its children to the top, so this 12dp top padding
                            // brings the label down to the checkbox's level.
                            Text("Láta síðustu upptöku fylgja", modifier = Modifier.padding(top = 12.dp))
                        }
                    } else {
                        Text("Engin upptaka fylgir.", style = MaterialTheme.typography.bodySmall)
                    }
                    // This is the controller's own error, kept apart from the snapshot's error and
                    // shown in the theme's error color.
                    state.value.error?.let { error ->
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    if (state.value.busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    )
}
