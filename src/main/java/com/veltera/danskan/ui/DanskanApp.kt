/*
 * Root composable: it collects the view model's state, picks exactly one screen in a fixed
 * priority order and lays the feedback dialog over it. CoursePath is the home screen, with levels,
 * categories, exercises, conversations, hands-free practice, study pages and settings. Callbacks
 * are callable wrappers remembered per model or practice controller, so the same instances are
 * passed on each recomposition. Whether the lesson screen is open is local saveable state rather
 * than view-model state, and it is set only from openLesson's completion callback.
 */
package com.veltera.danskan.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltera.danskan.practice.FoundationLesson
import com.veltera.danskan.practice.LevelAccess
import com.veltera.danskan.practice.PracticeController
import com.veltera.danskan.practice.PracticePhase
import com.veltera.danskan.practice.StudyPage

private val labels = ComposableSingletonsDanskanApp

@Composable
fun DanskanApp(model: DanskanViewModel, activity: Activity) {
    val state by model.state.collectAsStateWithLifecycle()
    // The lesson screen opens once openLesson has saved the choice, and closes on the way back.
    var lessonOpen by rememberSaveable { mutableStateOf(false) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            val practice = state.practice
            val billing = state.billing
            val study = state.study
            val conversation = state.conversation
            val handsfree = state.handsfree
            // The first matching case wins: busy shows only a spinner, even over an error; then
            // comes reload on a failed load, then sign-in when there is no practice controller,
            // then billing, hands-free, study, conversation and lesson, and finally the course
            // path.
            when {
                state.busy -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                !state.loaded -> Centered {
                    state.error?.let { ErrorMessage(it) }
                    // Retrying a failed load goes through RestoreRef.
                    Button(remember(model) { RestoreRef(model) }, content = labels.retryButtonText)
                }
                practice == null -> Centered {
                    Text("Danskan", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                    Text("Danska fyrir þá sem tala íslensku: hlustaðu, talaðu og fáðu mat á framburðinum.")
                    // Sign-in needs the activity, and the button stays disabled while a sign-in is
                    // in progress.
                    Button({ model.signIn(activity) }, enabled = !state.signingIn) { Text("Skrá inn með Google") }
                    state.error?.let { ErrorMessage(it) }
                }
                state.showBilling && billing != null -> {
                    // Billing has its own state flow, which is collected here and only while this
                    // screen is shown.
                    val billingState by billing.state.collectAsStateWithLifecycle()
                    BillingScreen(billingState, billing, state.earned, state.billingLevel, remember(model) { CloseBillingRef(model) })
                }
                handsfree != null -> HandsfreeScreen(handsfree, remember(model) { CloseHandsfreeRef(model) })
                study != null -> {
                    val studyState by study.state.collectAsStateWithLifecycle()
                    StudyScreen(studyState, study, remember(model) { CloseStudyRef(model) }, remember(model) { StudyConfigureVoiceRef(model) },
                        remember(model) { StudyScreenOpenStudyRef(model) })
                }
                conversation != null -> ConversationScreen(conversation, remember(model) { CloseConversationRef(model) },
                    remember(model) { ConversationConfigureVoiceRef(model) }, remember(model) { ConversationOpenFeedbackRef(model) })
                // The first lesson callback pauses practice and then closes the lesson, while the
                // second only closes it; the else branch opens a lesson only through openLesson's
                // callback.
                lessonOpen -> LessonScreen(practice, { model.pause(); lessonOpen = false }, { lessonOpen = false },
                    remember(model) { LessonOpenFeedbackRef(model) })
                else -> CoursePath(state, model, practice) { id -> model.openLesson(id) { lessonOpen = true } }
            }
            // Placed after the when, so the feedback dialog can appear over whichever screen is
            // shown.
            state.feedback?.let { FeedbackDialog(it, remember(model) { CloseFeedbackRef(model) }) }
        }
    }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    // spacedBy with CenterVertically puts 16 dp between the children and centres the whole stack.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
private fun CoursePath(state: AppViewState, model: DanskanViewModel, practice: PracticeController, openLesson: (String) -> Unit) {
    // Without a curriculum, nothing is drawn.
    val curriculum = state.curriculum ?: return
    val progress = practice.state.collectAsStateWithLifecycle().value
    // Access is null without billing; then no level compares equal to OPEN, so every chip is
    // marked locked.
    val access = state.billing?.state?.collectAsStateWithLifecycle()?.value?.access
    val ready = progress.phase == PracticePhase.READY
    var settings by remember { mutableStateOf(false) }
    // state.category must name an existing category, because first throws when none matches.
    val exercises = curriculum.inCategory(state.category)
    val category = curriculum.categories.first { it.id == state.category }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Námsleiðin", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // This button always opens the foundation lesson, whatever level or category is selected.
        Button({ openLesson(FoundationLesson.id) }, Modifier.fillMaxWidth(), enabled = ready, content = labels.startButtonContent)
        val chooseLevel = remember(model) { ChooseLevelRef(model) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            curriculum.levels.forEach { level ->
                val open = access?.level(level.id, state.earned, false, System.currentTimeMillis()) == LevelAccess.OPEN
                // Locked levels get the " · læst" suffix, but the chip can still be chosen.
                FilterChip(state.level == level.id, { chooseLevel(level.id) }, label = { Text("Stig ${level.id}${if (open) "" else " · læst"}") })
            }
        }
        curriculum.levels.firstOrNull { it.id == state.level }?.let { Text(it.description) }
        val chooseCategory = remember(model) { ChooseCategoryRef(model) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only categories of the selected level are listed, each with its completion percent
            // over all of its exercise ids.
            curriculum.categories.filter { it.level == state.level }.forEach { item ->
                val percent = progress.progress.percent(curriculum.inCategory(item.id).map { it.id })
                FilterChip(state.category == item.id, { chooseCategory(item.id) }, label = { Text("${item.title} · $percent%") })
            }
        }
        exercises.forEach { exercise ->
            OutlinedButton({ openLesson(exercise.id) }, Modifier.fillMaxWidth(), enabled = ready) {
                // Each exercise shows its own percent, worked out from a single id.
                Text("${exercise.title} · ${progress.progress.percent(listOf(exercise.id))}%")
            }
        }
        val openConversation = remember(model) { OpenConversationRef(model) }
        // Only the first exercise with a scenario gets a free-conversation button, opened by
        // exercise id; topics open by their own id.
        exercises.firstOrNull { it.scenario != null }?.let { exercise ->
            OutlinedButton({ openConversation(exercise.id) }, Modifier.fillMaxWidth(), enabled = ready,
                content = labels.freeConversationButtonContent)
        }
        curriculum.topics.forEach { topic ->
            OutlinedButton({ openConversation(topic.id) }, Modifier.fillMaxWidth(), enabled = ready) { Text(topic.title) }
        }
        // The hands-free start uses the title of the selected category.
        HandsfreeStart(category.title, ready, remember(model) { OpenHandsfreeRef(model) })
        val openStudy = remember(model) { CoursePathOpenStudyRef(model) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ openStudy(StudyPage.GLOSSARY) }, enabled = ready, content = labels.glossaryOutlinedButton)
            OutlinedButton({ openStudy(StudyPage.ASK) }, enabled = ready) { Text("Spurðu") }
            OutlinedButton({ openStudy(StudyPage.REVIEW) }, enabled = ready) { Text("Endurtekning") }
        }
        FlowRow {
            TextButton({ model.openBilling() }, content = labels.purchaseTextButton)
            TextButton(remember(model) { CoursePathOpenFeedbackRef(model) }, content = labels.reportProblemTextButton)
            TextButton({ settings = true }, content = labels.settingsTextButton)
        }
        state.error?.let { ErrorMessage(it) }
    }
    if (settings) {
        // The name is read from learnerName when the dialog opens; closing the dialog forgets
        // unsaved edits, so reopening it starts from the stored name again.
        var name by rememberSaveable { mutableStateOf(progress.progress.learnerName) }
        val saveName = remember(practice) { SaveNameRef(practice) }
        // The dismiss slot holds sign-out, while the confirm slot only closes the dialog.
        AlertDialog(
            onDismissRequest = { settings = false },
            confirmButton = { TextButton({ settings = false }, content = labels.closeTextButton) },
            dismissButton = { TextButton(remember(model) { SignOutRef(model) }, content = labels.signOutTextButton) },
            title = labels.settingsText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Here the speech settings are always enabled, whereas the conversation screen
                    // enables them only in READY.
                    SpeechSettings(state.voice, state.speed, true, remember(model) { SettingsConfigureVoiceRef(model) })
                    OutlinedTextField(name, { name = it }, singleLine = true, label = labels.nameText)
                    // Saving needs READY and leaves the dialog open.
                    TextButton({ saveName(name) }, enabled = ready, content = labels.saveTextButton)
                }
            },
        )
    }
}
