package com.veltera.danskan.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltera.danskan.practice.PracticeController
import com.veltera.danskan.practice.PracticePhase
import com.veltera.danskan.practice.QuizRun
import com.veltera.danskan.practice.passed

@Composable
fun LessonScreen(controller: PracticeController, back: () -> Unit, done: () -> Unit, report: () -> Unit) {
    val state by controller.state.collectAsStateWithLifecycle()
    val phase = rememberUpdatedState(state.phase)
    val ready = state.phase == PracticePhase.READY
    val line = state.line
    val index = state.progress.lineIndex
    val quiz = state.quiz
    BackHandler(onBack = back)
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(back, content = ComposableSingletonsDanskanApp.backTextButton)
        Text(state.lesson.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (quiz != null) {
            QuizContent(quiz, controller, ready)
        } else {
            Text("Lína ${index + 1} af ${state.lesson.lines.size}")
            DanishText(line.danish, ready, remember(controller) { controller::listen })
            Text(line.icelandic)
            if (line.speaker == "learner") {
                state.target?.let { Text("Æfðu orðið: $it", fontWeight = FontWeight.SemiBold) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.words.forEach { word ->
                        val color = if (word.passed) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error
                        Text("${word.text} ${scoreText(word.score)}", color = color)
                    }
                }
                state.score?.let { Text("Einkunn: ${scoreText(it)} / 100") }
                state.numberHeard?.let { Text("Heyrðist: $it · ${if (state.numberCorrect == true) "Rétt" else "Rangt"}") }
                MicrophoneGate(ComposableSingletonsDanskanApp.allowMicButton, ComposableSingletonsDanskanApp.openMicSettingsTextButton) {
                    val press = remember(controller, phase) { RecordButtonPressRef(controller, phase) }
                    RecordButton(state.phase == PracticePhase.RECORDING, Modifier.pointerInput(press) { detectTapGestures(onPress = press) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(remember(controller) { ListenToSelfRef(controller) }, enabled = ready && state.hasRecording,
                        content = ComposableSingletonsDanskanApp.youOutlinedButton)
                    TextButton(controller::repeatSentence, enabled = ready, content = ComposableSingletonsDanskanApp.practiceAllTextButton)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ controller.moveTo(index - 1) }, enabled = ready && index > 0,
                    content = ComposableSingletonsDanskanApp.previousOutlinedButton)
                Button({ controller.moveTo(index + 1) }, enabled = ready && index < state.lesson.lines.lastIndex) { Text("Næsta") }
            }
        }
        Button({ controller.finishLesson(done) }, enabled = ready && quiz?.finished != false,
            content = ComposableSingletonsDanskanApp.saveAndReturnButton)
        TextButton(report, content = ComposableSingletonsDanskanApp.reportIssueTextButton)
        state.error?.let { ErrorMessage(it) }
    }
}

@Composable
private fun QuizContent(quiz: QuizRun, controller: PracticeController, ready: Boolean) {
    if (quiz.finished) {
        Text("Niðurstaða: ${scoreText(quiz.score)}%", style = MaterialTheme.typography.titleLarge)
        // The same 70% rule as finishLesson applies.
        Text(if (quiz.score >= 70.0) "Staðið!" else "Til að standast þarf 70%.")
        return
    }
    val item = quiz.item
    Text("Spurning ${quiz.index + 1} af ${quiz.items.size}")
    Text(item.prompt, style = MaterialTheme.typography.titleMedium)
    if (item.listening) {
        OutlinedButton(remember(controller) { ListenToQuestionRef(controller) }, enabled = ready) { Text(Strings.Listen) }
    }
    item.options.forEach { option ->
        val mark = when {
            !quiz.revealed -> ""
            option == item.answer -> " ✓"
            option == quiz.selected -> " ✗"
            else -> ""
        }
        OutlinedButton({ controller.answerQuiz(option) }, Modifier.fillMaxWidth(),
            enabled = ready && !quiz.revealed && (!item.listening || quiz.heard)) { Text(option + mark) }
    }
    if (quiz.secondTry) Text("Ekki rétt. Hlustaðu aftur og reyndu aftur.")
    if (quiz.revealed) {
        Text(item.explanation)
        Button(remember(controller) { NextQuestionRef(controller) }, enabled = ready) { Text("Næsta") }
    }
}

/** Hold to record; the caller's modifier carries the press handling. */
@Composable
internal fun RecordButton(recording: Boolean, modifier: Modifier) {
    Surface(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = if (recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
    ) {
        Box(Modifier.padding(20.dp), contentAlignment = Alignment.Center) {
            Text(if (recording) "Slepptu þegar þú hefur lokið" else "Haltu inni og talaðu")
        }
    }
}

/** Shows [content] once the microphone is allowed; otherwise asks, then points to settings. */
@Composable
internal fun MicrophoneGate(
    allow: @Composable RowScope.() -> Unit,
    settings: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    var granted by remember { mutableStateOf(context.microphoneAllowed()) }
    var denied by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it; denied = !it
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = context.microphoneAllowed() }
    if (granted) return content()
    Button({ launcher.launch(Manifest.permission.RECORD_AUDIO) }, content = allow)
    if (denied) {
        TextButton({
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
        }, content = settings)
    }
}
