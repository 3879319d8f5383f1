/*
 * Drives a study screen's state. Each user action reads the current StudyViewState from one
 * MutableStateFlow and then either writes a changed copy straight back or passes a suspend block
 * to run, which launches it in the given scope under a phase such as ASKING or ASSESSING. Blocks
 * that change stored data end in commit, which saves through the injected save function and
 * publishes the new state only after the save returns; a failed save stays in pending for
 * retrySave. A revision counter ties each launched block to the latest request, so stop or a newer
 * run silences older blocks. A recording starts in startRecording and ends in finishRecording,
 * called by the caller or by a timer.
 */
package com.veltera.danskan.practice

import com.veltera.danskan.audio.AudioCapture
import com.veltera.danskan.audio.AudioPlayback
import com.veltera.danskan.network.ServiceFailure
import com.veltera.danskan.network.TeacherService
import com.veltera.danskan.network.Voice
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class StudyController(private val scope: CoroutineScope, initial: StudyData, private val teacher: TeacherService,
    private val speech: PracticeSpeech, private val capture: AudioCapture, private val playback: AudioPlayback,
    private val save: suspend (StudyData) -> Unit, private val now: () -> Long = { System.currentTimeMillis() },
    voice: Voice = Voice.FREJA, speed: Float = 1f, private val allowService: () -> Boolean = { true }) {
    private val mutableState = MutableStateFlow(StudyViewState(initial, voice = voice, speed = speed))
    val state = mutableState.asStateFlow()
    // Holds only the most recently launched block. Earlier blocks keep running until they end,
    // because stop cancels only this one.
    private var operation: Job? = null
    private var recordingLimit: Job? = null
    // Bumped by each run and by stop. A block compares its own serial with this value before it
    // touches error or phase.
    private var revision = 0L
    // The state from the last commit whose save has not succeeded. retrySave sends it again.
    private var pending: StudyViewState? = null

    // Drafts are cut to their first 2,000 characters, the same limit finishRecording applies to
    // transcripts.
    fun setDraft(value: String) { if (mutableState.value.ready) mutableState.value = mutableState.value.copy(draft = value.take(2_000)) }
    // Speed is clamped, so 1.5 becomes 1.3 and 0.2 becomes 0.6.
    fun configure(voice: Voice, speed: Float) { if (mutableState.value.ready) mutableState.value = mutableState.value.copy(voice = voice, speed = speed.coerceIn(0.6f, 1.3f)) }
    fun show(page: StudyPage) {
        if (!mutableState.value.ready) return
        // Opening the review page goes through beginReview, which also reloads the due items and
        // resets the position.
        if (page == StudyPage.REVIEW) beginReview()
        else mutableState.value = mutableState.value.copy(page = page, error = null)
    }

    fun ask() {
        val snapshot = mutableState.value
        val question = snapshot.draft.trim()
        if (!snapshot.ready || question.isBlank() || !allowService()) return
        run(StudyPhase.ASKING) {
            val answer = teacher.ask(question, snapshot.data.questions)
            // If stop cancelled this block while the teacher answered, the answer is dropped here
            // and is not saved.
            currentCoroutineContext().ensureActive()
            val saved = SavedQuestion(UUID.randomUUID().toString(), question, answer, now())
            // The new state is built from the snapshot taken when ask was called, with the
            // question appended and the draft cleared.
            commit(snapshot.copy(data = snapshot.data.copy(questions = snapshot.data.questions + saved), draft = ""))
        }
    }

    fun bookmark(id: String) { if (mutableState.value.ready) update(mutableState.value.data.bookmark(id)) }
    fun queue(example: StudyExample) { if (mutableState.value.ready) update(mutableState.value.data.queue(example.danish, example.icelandic, now())) }

    private fun update(data: StudyData) {
        // The snapshot is taken before launch, so the state that is saved is the state at call
        // time with the new data.
        val snapshot = mutableState.value.copy(data = data)
        run(StudyPhase.SAVING) { commit(snapshot) }
    }

    fun beginReview() {
        if (!mutableState.value.ready) return
        val due = mutableState.value.data.due(now())
        mutableState.value = mutableState.value.copy(page = StudyPage.REVIEW, error = null, reviewItems = due, reviewIndex = 0, reviewPassed = null, reviewWords = emptyList())
    }

    fun nextReview() {
        val snapshot = mutableState.value
        // The review can advance only after the current item has a result.
        if (!snapshot.ready || snapshot.reviewPassed == null) return
        mutableState.value = snapshot.copy(error = null, reviewIndex = snapshot.reviewIndex + 1, reviewPassed = null, reviewWords = emptyList())
    }

    fun previousReview() {
        val snapshot = mutableState.value
        if (!snapshot.ready) return
        // Searches backwards for an earlier item that has a stored review. At reviewIndex 3, with
        // only index 1's text found in data.reviews, the position becomes 1. If no earlier item
        // has a review, nothing changes.
        val position = (0 until snapshot.reviewIndex).lastOrNull { index ->
            snapshot.data.reviews.any { it.text == snapshot.reviewItems[index].text }
        } ?: return
        mutableState.value = snapshot.copy(error = null, reviewIndex = position, reviewPassed = null, reviewWords = emptyList())
    }

    fun retryReview() {
        val snapshot = mutableState.value
        val due = snapshot.review ?: return
        // Only an item whose text is already in data.reviews can be retried. Clearing reviewPassed
        // lets startRecording accept the item again.
        if (!snapshot.ready || snapshot.data.reviews.none { it.text == due.text }) return
        mutableState.value = snapshot.copy(error = null, reviewPassed = null, reviewWords = emptyList())
    }

    fun startRecording() {
        val snapshot = mutableState.value
        // Recording is refused on the glossary page. On the review page it is refused when there
        // is no current item or when the item already has a result.
        if (!snapshot.ready || snapshot.page == StudyPage.GLOSSARY ||
            (snapshot.page == StudyPage.REVIEW && (snapshot.review == null || snapshot.reviewPassed != null)) ||
            !allowService()) return
        try {
            playback.stop()
            capture.start()
            mutableState.value = snapshot.copy(phase = StudyPhase.RECORDING, error = null)
            // After 59,600 ms the timer ends the recording itself, unless finishRecording or stop
            // cancels it first.
            recordingLimit = scope.launch {
                delay(59_600)
                finishRecording()
            }
        } catch (e: Exception) {
            // The phase never becomes RECORDING here, so finishRecording ignores any later call.
            mutableState.value = snapshot.copy(error = "Hljóðneminn svaraði ekki. Reyndu aftur.")
        }
    }

    fun finishRecording() {
        // Ignores a second call, such as the timer firing after the caller has already finished
        // the recording.
        if (mutableState.value.phase != StudyPhase.RECORDING) return
        recordingLimit?.cancel()
        recordingLimit = null
        val snapshot = mutableState.value
        // The review page scores the recording against the due text. Every other page turns it
        // into draft text.
        run(if (snapshot.page == StudyPage.REVIEW) StudyPhase.ASSESSING else StudyPhase.TRANSCRIBING) {
            val recording = capture.finish()
            if (snapshot.page != StudyPage.REVIEW) {
                val transcript = teacher.transcribe(recording.assessment)
                currentCoroutineContext().ensureActive()
                // The transcript only replaces the draft. Nothing is saved.
                mutableState.value = mutableState.value.copy(draft = transcript.take(2_000))
                return@run
            }
            val due = snapshot.review ?: return@run
            val assessment = speech.assess(recording.assessment, due.text)
            currentCoroutineContext().ensureActive()
            val scorer = SentenceScoring(due.text)
            val items = scorer.evaluated(assessment.words)
            // An empty list makes require throw IllegalArgumentException, and run reports that
            // with its generic message.
            require(items.isNotEmpty())
            val passed = scorer.passed(items)
            val data = snapshot.data.reviewed(due, passed, now())
            commit(snapshot.copy(data = data, reviewPassed = passed, reviewWords = items))
        }
    }

    fun listen(text: String) {
        if (!mutableState.value.ready || text.isBlank() || !allowService()) return
        val snapshot = mutableState.value
        // Voice and speed are taken as they were at call time.
        run(StudyPhase.PLAYING) { playback.play(speech.speak(text, snapshot.voice), snapshot.speed) }
    }

    fun retrySave() {
        val data = pending ?: return
        // The state is sent again only while no operation phase is active.
        if (mutableState.value.phase == StudyPhase.READY) run(StudyPhase.SAVING) { commit(data) }
    }

    // pending is set before saving so retrySave() can resend the same state if the save throws. On
    // failure the visible data stays as it was; only the error and pendingSave change.
    private suspend fun commit(next: StudyViewState) {
        // A block cancelled before it reaches this point saves nothing.
        currentCoroutineContext().ensureActive()
        pending = next
        // While the phase is SAVING, stop returns early and cannot interrupt this save.
        mutableState.value = mutableState.value.copy(phase = StudyPhase.SAVING)
        try {
            // Once started, the save runs to the end even if the operation is cancelled.
            withContext(NonCancellable) { save(next.data) }
            pending = null
            // On success the whole visible state becomes next, so any field changed after the
            // snapshot was taken is replaced.
            mutableState.value = next.copy(phase = StudyPhase.READY, error = null, pendingSave = false)
        } catch (e: Exception) {
            mutableState.value = mutableState.value.copy(error = "Ekki tókst að vista. Svarið bíður hér; reyndu vistun aftur.", pendingSave = true)
        }
    }

    private fun run(phase: StudyPhase, block: suspend () -> Unit) {
        // Only the latest operation may report errors or reset the phase.
        val serial = ++revision
        mutableState.value = mutableState.value.copy(phase = phase, error = null)
        operation = scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Uses the ServiceFailure message when there is one. Otherwise it shows the
                // generic text.
                if (serial == revision) mutableState.value = mutableState.value.copy(error = (error as? ServiceFailure)?.message
                    ?: "Ekki tókst að ljúka aðgerðinni. Reyndu aftur; vistuðu gögnin haldast.")
            } finally {
                // This also runs after cancellation. By then stop has already bumped revision, so
                // the phase that stop set stays in place.
                if (serial == revision) mutableState.value = mutableState.value.copy(phase = StudyPhase.READY)
            }
        }
    }

    fun stop() {
        // A save in progress is never interrupted, so the call does nothing during one.
        if (mutableState.value.phase == StudyPhase.SAVING) return
        // Bumping revision first keeps the cancelled block's catch and finally from changing error
        // or phase.
        revision += 1
        operation?.cancel()
        operation = null
        recordingLimit?.cancel()
        recordingLimit = null
        capture.cancel()
        playback.stop()
        mutableState.value = mutableState.value.copy(phase = StudyPhase.READY)
    }
}
