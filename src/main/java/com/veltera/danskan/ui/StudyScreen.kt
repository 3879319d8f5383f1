/*
 * Renders a three-page study screen (ask, glossary, review) purely from StudyViewState, sending
 * every user action to StudyController and leaving navigation, page switching and voice changes to
 * the caller's callbacks. StudyScreen lays out the header, page chips, search and category
 * filters, the question list, status, and the input area. ReviewContent draws the active review
 * item or the end-of-session summary. StudyMicrophone asks for the record permission and toggles
 * recording. Most controls are gated on state.ready, so a new action cannot start while another
 * phase is still running.
 */
package com.veltera.danskan.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.veltera.danskan.network.Voice
import com.veltera.danskan.practice.SentenceScoring
import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyPage
import com.veltera.danskan.practice.StudyPhase
import com.veltera.danskan.practice.StudyViewState
import com.veltera.danskan.practice.passed
import java.text.DateFormat
import java.util.Date

@Composable
fun StudyScreen(state: StudyViewState, controller: StudyController,
                back: () -> Unit, configure: (Voice, Float) -> Unit, show: (StudyPage) -> Unit) {
    // Keyed on state.page, so switching pages resets the search to empty; rememberSaveable keeps
    // it across configuration changes.
    var search by rememberSaveable(state.page) { mutableStateOf("") }
    // Not keyed on the page, so the chosen glossary category survives switching to another page
    // and back.
    var category by rememberSaveable { mutableStateOf("all") }
    val ready = state.ready
    // Leaving is blocked while a save is running or a failed save is still waiting to be retried.
    val canLeave = state.phase != StudyPhase.SAVING && !state.pendingSave
    // Back is always intercepted; it only leaves while nothing is being saved
    BackHandler { if (canLeave) back() }
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(back, enabled = canLeave) { Text("Til baka") }
        Text(when (state.page) {
            // The title uses the FREJA form for that voice and "Jeppe" for any other voice.
            StudyPage.ASK -> "Spurðu ${if (state.voice == Voice.FREJA) "Freju" else "Jeppe"}"
            StudyPage.GLOSSARY -> "Glósubókin mín"
            StudyPage.REVIEW -> "Æfa það sem bráðast"
        }, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        // Page chips are disabled while not ready, so the page cannot change in the middle of an
        // ask, recording or save.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                StudyPage.ASK to "Spurðu",
                StudyPage.GLOSSARY to "Glósubók",
                StudyPage.REVIEW to "Endurtekning"
            ).forEach { (page, label) ->
                FilterChip(
                    selected = state.page == page,
                    onClick = { show(page) },
                    label = { Text(label) },
                    enabled = ready
                )
            }
        }
        // Picking a voice passes the current speed back unchanged, so only the voice changes.
        VoiceChoice(state.voice, ready) { configure(it, state.speed) }
        // The review page has no search field, and the category chips appear only on the glossary
        // page.
        if (state.page != StudyPage.REVIEW) {
            OutlinedTextField(search, { search = it }, singleLine = true, modifier = Modifier
                .fillMaxWidth(),
                label = { Text("Leita (orð eða þýðing)") })
            if (state.page == StudyPage.GLOSSARY) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each key is compared directly with answer.category; "all" is the only key that
                // turns the category filter off.
                listOf("all" to "Allt", "ord" to "Orð", "segja" to "Að segja",
                    "framburdur" to "Framburður", "malfraedi" to "Málfræði", "" to "Annað")
                    .forEach { (key, label) ->
                        FilterChip(category == key, { category = key }, label = { Text(label) })
                    }
            }
        }
        // weight(1f) lets the list take the leftover height, which keeps the status and input rows
        // at the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(vertical = 8.dp)) {
            if (state.page == StudyPage.REVIEW) item { ReviewContent(state, controller) } else {
                // Ask lists the questions not in the glossary and Glossary lists those in it. Both
                // apply the search, but only Glossary applies the category. asReversed returns a
                // reversed view, so the last entry in state.data.questions is drawn first.
                val items = state.data.questions.filter { question ->
                    question.inGlossary == (state.page == StudyPage.GLOSSARY) &&
                        question.matches(search) && (state.page != StudyPage.GLOSSARY ||
                        category == "all" || question.answer.category == category)
                }.asReversed()
                // The empty message checks in order: a non-blank search, then the glossary hint,
                // then the ask hint.
                if (items.isEmpty()) item {
                    Text(when {
                        search.isNotBlank() -> "Ekkert fannst um „$search“."
                        state.page == StudyPage.GLOSSARY -> "Vistaðu svör úr „Spurðu“ í glósubókina. Þá geturðu flett þeim upp hér."
                        else -> "Spurðu um orð, framburð eða málfræði. Spurningar og svör vistast svo þú getir flett þeim upp síðar."
                    })
                    // Suggestions appear only when no questions exist at all. Tapping one fills
                    // the draft without sending it.
                    if (state.page == StudyPage.ASK && state.data.questions.isEmpty())
                        listOf("Hvað þýðir hyggelig?", "Hvernig segi ég að ég sé með ofnæmi?", "Hvernig ber ég fram rødgrød med fløde?")
                            .forEach { suggestion ->
                                TextButton({ controller.setDraft(suggestion) }, enabled = ready) {
                                    Text(suggestion) }
                            }
                }
                // Keys come from question ids, so per-item state follows its question when the
                // filtered list changes.
                items(items.size, key = { items[it].id }) { index ->
                    StudyItemContent(items, controller, state)(this, index)
                }
            }
        }
        state.error?.let { ErrorMessage(it) }
        // Retrying is allowed only in READY, so it cannot overlap another running phase.
        if (state.pendingSave) Button({ controller.retrySave() }, enabled = state.phase == StudyPhase.READY) {
            Text("Reyna að vista svarið aftur") }
        // Any phase other than READY and RECORDING shows progress. Phases not listed by name fall
        // through to the scoring message.
        if (state.phase !in setOf(StudyPhase.READY, StudyPhase.RECORDING)) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(when (state.phase) {
                StudyPhase.ASKING -> "${state.voice.displayName} hugsar…"
                StudyPhase.TRANSCRIBING -> "Skrifa upp spurninguna…"
                StudyPhase.SAVING -> "Vista…"
                StudyPhase.PLAYING -> "Hlusta…"
                else -> "Meta upptökuna…"
            }, style = MaterialTheme.typography.bodySmall)
            if (state.phase == StudyPhase.PLAYING)
                // Stopping is offered only while playback is running.
                TextButton(controller::stop) { Text("Stöðva") }
        }
        if (state.page == StudyPage.ASK) {
            // The draft lives in the controller's state rather than locally, which is why the
            // suggestion buttons can fill it.
            OutlinedTextField(state.draft, controller::setDraft, enabled = ready, minLines = 1, maxLines = 4,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Spurðu um orð, þýðingu eða framburð") })
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StudyMicrophone(state, controller)
                Button({ controller.ask() }, enabled = ready && state.draft.isNotBlank()) { Text("Senda") }
            }
        } else if (state.page == StudyPage.REVIEW && state.review != null && state.reviewPassed == null)
            StudyMicrophone(state, controller)
        Spacer(Modifier.height(6.dp))
    }
}

@Composable
private fun ReviewContent(state: StudyViewState, controller: StudyController) {
    // Shows either the finished or empty summary when there is no current review, or the current
    // item with its playback, per-word scores and result actions.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        val review = state.review
        if (review == null) {
            // With no current review, an empty reviewItems means nothing was due; otherwise the
            // session has ended.
            Text(if (state.reviewItems.isEmpty()) "Ekkert á tíma í dag." else "Búið í þessari lotu!",
                style = MaterialTheme.typography.titleLarge)
            // Shows the earliest nextAt across all reviews, read as epoch milliseconds by Date.
            // Nothing is shown when there are no reviews.
            state.data.reviews.minOfOrNull { it.nextAt }?.let {
                Text("Næsta endurtekning: ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))}")
            }
            Text("Stutt lota, að hámarki sex atriði. Það sem þarf meiri æfingu kemur aftur síðar.")
        } else {
            // reviewIndex is zero-based, so index 0 of six items reads "1 af 6".
            Text("${state.reviewIndex + 1} af ${state.reviewItems.size}")
            Text(review.text, style = MaterialTheme.typography.headlineMedium)
            review.explanation?.let { Text(it) }
            // A space left after trimming marks a sentence. "god morgen" asks for the whole
            // sentence, while "hej" asks for the word.
            Text(if (review.text.trim().contains(" ")) "Segðu alla setninguna aftur."
                else "Segðu orðið.")
            OutlinedButton({ controller.listen(review.text) }, enabled = state.ready) {
                Text("Hlusta · ${state.voice.displayName}") }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // SentenceScoring, built from the review text, decides which spoken words are not
                // scored.
                val scoring = SentenceScoring(review.text)
                state.reviewWords.forEach { word ->
                    val scored = !scoring.isUnscored(word.text)
                    // Only scored words that failed get the error color. Unscored words show no
                    // score suffix.
                    val color = if (!scored || word.passed) MaterialTheme.colorScheme.secondary
                        else MaterialTheme.colorScheme.error
                    val suffix = if (scored) " ${scoreText(word.score)}" else ""
                    TextButton({ controller.listen(word.text) }, enabled = state.ready,
                        colors = ButtonDefaults.textButtonColors(contentColor = color)) {
                        Text("${word.text}$suffix")
                    }
                }
            }
            state.reviewPassed?.let { passed ->
                val repeats = state.data.reviews.any { it.text == review.text }
                Text(when {
                    !passed -> "Æfum þetta aftur á morgun."
                    repeats -> "Flott! Þetta kemur aftur síðar."
                    else -> "Vel gert! Þú hefur lokið öllum endurtekningum á þessu atriði."
                }, fontWeight = FontWeight.Bold)
                if (repeats) TextButton({ controller.retryReview() }, enabled = state.ready) { Text("Æfa eina enn") }
                Button({ controller.nextReview() }, enabled = state.ready) { Text("Næsta æfing") }
            }
        }
        // Going back is offered whenever the index is past the first item, including on the
        // summary.
        if (state.reviewIndex > 0) TextButton({ controller.previousReview() }, enabled = state.ready) {
            Text("Fyrri æfing") }
    }
}

@Composable
private fun StudyMicrophone(state: StudyViewState, controller: StudyController) {
    // A single button cycles through asking for permission, starting recording and stopping
    // recording.
    val context = LocalContext.current
    // The permission is read when the button enters composition and again on every resume, which
    // catches a grant made in system settings.
    var granted by remember { mutableStateOf(context.microphoneAllowed()) }
    var asked by rememberSaveable { mutableStateOf(false) }
    val launch = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // A denial sets asked, which shows the settings hint; a grant clears it.
        granted = it; asked = !it
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = context.microphoneAllowed() }
    val recording = state.phase == StudyPhase.RECORDING
    Column {
        OutlinedButton({
            when {
                !granted -> launch.launch(Manifest.permission.RECORD_AUDIO)
                recording -> controller.finishRecording()
                else -> controller.startRecording()
            }
        }, enabled = state.ready || recording) {
            Text(when {
                !granted -> "Leyfa hljóðnema"
                recording -> "Stöðva upptöku"
                state.page == StudyPage.ASK -> "Spyrja upphátt"
                else -> "Byrja upptöku"
            })
        }
        if (recording) Text("Talaðu núna. Ýttu aftur til að stöðva.",
            style = MaterialTheme.typography.bodySmall)
        if (asked) Text("Þú getur leyft hljóðnemann í stillingum símans eða skrifað spurninguna.",
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Checks the runtime RECORD_AUDIO grant for this context.
 */
internal fun Context.microphoneAllowed(): Boolean = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
    PackageManager.PERMISSION_GRANTED
