/*
 * Runs one spoken practice conversation: it records the learner, streams the turn to a
 * conversation service, plays the spoken reply and publishes everything through a single
 * view-state flow. Each user action checks the current phase first, so recording, responding,
 * playing and saving never overlap; a typical turn is startRecording, then finishRecording, with
 * stop able to abort either. Every background job takes a revision from the shared generation
 * counter and leaves the state alone once that counter has moved on. Finishing the conversation
 * builds one result, caches it, and hands it to the save callback, which retrySave can repeat.
 */
package com.veltera.danskan.practice

import com.veltera.danskan.audio.AudioCapture
import com.veltera.danskan.audio.AudioPlayback
import com.veltera.danskan.audio.Recording
import com.veltera.danskan.network.ConversationEvent
import com.veltera.danskan.network.ConversationSpeech
import com.veltera.danskan.network.ServiceFailure
import com.veltera.danskan.network.Voice
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The public methods read and write plain fields with no locking, so they are meant to be called
 * from one thread; stream events are moved onto the ui dispatcher before they touch the state.
 */
class ConversationController(
    private val scope: CoroutineScope,
    lesson: ConversationLesson,
    private val conversation: ConversationSpeech,
    private val speech: PracticeSpeech,
    private val capture: AudioCapture,
    private val playback: AudioPlayback,
    voice: Voice = Voice.FREJA,
    speed: Float = 1f,
    private val save: suspend (ConversationResult) -> Unit,
    private val ui: CoroutineDispatcher = Dispatchers.Main.immediate,
    learnerName: String = ""
) {
    /**
     * The only writable state; every change is a copy of the current value, so fields a step does
     * not name carry over unchanged.
     */
    private val mutableState = MutableStateFlow(ConversationViewState(
        lesson = lesson,
        voice = voice,
        speed = speed,
        learnerName = learnerName
    ))
    val state: StateFlow<ConversationViewState> = mutableState.asStateFlow()
    // Bumped whenever a running operation should no longer touch the state.
    private var generation = 0L
    /**
     * The latest launched turn, playback or save job; only stop cancels it.
     */
    private var operation: Job? = null
    /**
     * The READY snapshot taken before a turn starts. It is restored on failure or cancellation and
     * cleared once the turn's results are applied.
     */
    private var pending: ConversationViewState? = null
    /**
     * The last captured recording, used for self-playback, feedback audio and the hasRecording
     * flag.
     */
    private var recording: Recording? = null
    /**
     * Cached once built, so a retried save sends the same result with the same id and timestamp.
     */
    private var result: ConversationResult? = null
    /**
     * Timer that ends a recording automatically; it is cancelled whenever the recording ends some
     * other way.
     */
    private var recordingLimit: Job? = null

    /**
     * Builds the snapshot from the current state and the last recording. Lists and audio bytes are
     * copied, so later turns cannot change a snapshot that was already taken.
     */
    fun feedback(): FeedbackSnapshot {
        val current = state.value
        return FeedbackSnapshot(
            exercise = current.lesson.title,
            "conversation",
            prompt = current.messages.lastOrNull { it.role == "assistant" }?.text,
            voice = current.voice.displayName,
            speed = current.speed,
            score = current.score,
            words = current.assessments.lastOrNull()?.words?.toList().orEmpty(),
            error = current.error,
            audio = recording?.assessment?.copyOf()
        )
    }

    fun startRecording() {
        val current = state.value
        // Recording only starts from READY in a conversation that is not finished; any other call
        // does nothing.
        if (current.phase != ConversationPhase.READY || current.finished) return
        try {
            // Reply playback is stopped before the microphone opens. The old recording is dropped
            // only if capture started.
            playback.stop()
            capture.start()
            recording = null
            mutableState.value = state.value.copy(
                phase = ConversationPhase.RECORDING,
                error = null,
                hasRecording = false
            )
            recordingLimit = scope.launch {
                // Forces the turn to end after 60,000 − 400 = 59,600 ms; finishRecording does
                // nothing if the phase has already left RECORDING.
                delay(60_000L - 400L)
                finishRecording()
            }
        } catch (failure: Exception) {
            // If playback or capture throws, the phase stays READY and only the error is shown.
            mutableState.value = state.value.copy(error = message(failure))
        }
    }

    fun finishRecording() {
        if (state.value.phase != ConversationPhase.RECORDING) return
        recordingLimit?.cancel()
        recordingLimit = null
        // Restored if the turn fails or is cancelled.
        val before = state.value.copy(phase = ConversationPhase.READY)
        pending = before
        // Bumping the generation marks this turn as current; stop or play bumps it again and
        // silences this job's state writes.
        val revision = ++generation
        mutableState.value = before.copy(phase = ConversationPhase.RESPONDING)
        operation = scope.launch {
            try {
                val capturedRecording = capture.finish()
                ensureCurrent(revision)
                recording = capturedRecording
                mutableState.value = state.value.copy(hasRecording = true)
                var spoken = ""
                var responseText = ""
                var reply: ConversationReply? = null
                conversation.converse(
                    lesson = before.lesson,
                    history = before.messages,
                    audio = capturedRecording.assessment,
                    voice = before.voice
                ) { event ->
                    withContext(ui) {
                        ensureCurrent(revision)
                        when (event) {
                            is ConversationEvent.Heard -> {
                                // The transcript replaces the user line in the history while
                                // support advances by one turn.
                                spoken = event.text
                                mutableState.value = state.value.copy(
                                    messages = before.messages + ConversationMessage("user", spoken),
                                    support = state.value.support.nextTurn()
                                )
                            }
                            is ConversationEvent.Reply -> {
                                reply = event.reply
                                // For a reply with language "is", support records a help request
                                // and advances a turn; otherwise it stays as it is.
                                val nextSupport = if (event.reply.language == "is") {
                                    state.value.support.request().nextTurn()
                                } else {
                                    state.value.support
                                }
                                mutableState.value = state.value.copy(
                                    messages = before.messages +
                                        ConversationMessage("user", event.reply.understood, language = event.reply.language) +
                                        ConversationMessage("assistant", event.reply.text, reply = event.reply),
                                    support = nextSupport
                                )
                            }
                            is ConversationEvent.Audio -> {
                                if (event.language == "da") {
                                    // Danish audio chunks add their text to the reply, and blank
                                    // pieces are dropped: "" then "Hej" gives "Hej", then "med
                                    // dig" gives "Hej med dig".
                                    responseText = listOf(responseText, event.text).filter(String::isNotBlank).joinToString(" ")
                                    mutableState.value = state.value.copy(
                                        messages = before.messages +
                                            ConversationMessage("user", spoken) +
                                            ConversationMessage("assistant", responseText)
                                    )
                                }
                                // Danish chunks are always played, and every chunk is played once
                                // the reply's language is "is"; both use the speed saved before
                                // the turn.
                                if (event.language == "da" || reply?.language == "is") {
                                    playback.play(event.bytes, before.speed)
                                }
                                // Checked again because playback may suspend while stop runs.
                                ensureCurrent(revision)
                            }
                        }
                    }
                }
                ensureCurrent(revision)
                // A stream that ends without a Reply event fails the turn with a ServiceFailure,
                // so its own message is shown.
                val answer = reply ?: throw ServiceFailure("Svarið barst ekki heilt. Reyndu þessa umferð aftur.")
                val assessment = if (answer.language == "da") {
                    try {
                        // Pronunciation is scored against the text the service understood. Scoring
                        // errors become null so the conversation can continue, but cancellation
                        // still propagates.
                        speech.assess(capturedRecording.assessment, answer.understood)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        null
                    }
                } else {
                    null
                }
                ensureCurrent(revision)
                // From here the turn counts as done, so a later save failure keeps the new
                // messages instead of rolling them back.
                pending = null
                val current = state.value
                mutableState.value = current.copy(
                    assessments = before.assessments + if (answer.language == "da") listOf(assessment) else emptyList(),
                    finished = answer.completed,
                    goalReached = answer.completed,
                    error = if (answer.language == "da" && assessment == null) {
                        "Samtalið hélt áfram, en framburðarmat fékkst ekki fyrir þetta svar."
                    } else {
                        null
                    }
                )
                // A reply that completes the conversation saves right away, still inside this job.
                if (answer.completed) saveResult()
            } catch (cancelled: CancellationException) {
                val restored = pending
                // Restores only if this turn is still current; stop bumps the generation and
                // restores the snapshot itself. Support keeps its advanced value, so help counts
                // survive the rollback.
                if (generation == revision && restored != null) {
                    mutableState.value = restored.copy(
                        support = state.value.support,
                        error = "Umferðin stöðvaðist. Þú getur sagt svarið aftur.",
                        hasRecording = recording != null
                    )
                    pending = null
                }
                throw cancelled
            } catch (failure: Exception) {
                if (generation == revision) {
                    val restored = pending
                    pending = null
                    // With no pending snapshot (after the save step), the current state is kept
                    // and only the error is added.
                    mutableState.value = (restored ?: state.value).copy(
                        support = state.value.support,
                        error = message(failure),
                        hasRecording = recording != null
                    )
                }
            } finally {
                // A superseded job leaves the phase to whatever replaced it.
                if (generation == revision) {
                    mutableState.value = state.value.copy(phase = ConversationPhase.READY)
                }
            }
        }
    }

    fun stop() {
        // Microphone and speaker are halted even during a save. The save itself runs
        // non-cancellable and is left to finish, so the method returns early.
        capture.cancel()
        playback.stop()
        if (state.value.phase == ConversationPhase.SAVING) return
        // Invalidates any running job before cancelling it, so its catch and finally blocks skip
        // their state writes.
        generation += 1
        operation?.cancel()
        operation = null
        recordingLimit?.cancel()
        recordingLimit = null
        val restored = pending
        pending = null
        mutableState.value = (restored ?: state.value).copy(
            phase = ConversationPhase.READY,
            support = state.value.support,
            hasRecording = recording != null
        )
    }

    fun configure(voice: Voice, speed: Float) {
        if (state.value.phase == ConversationPhase.READY) {
            mutableState.value = state.value.copy(
                voice = voice,
                speed = speed.coerceIn(0.6f, 1.3f)
            )
        }
    }

    fun toggleSuggestions(enabled: Boolean) {
        if (state.value.phase == ConversationPhase.READY && !state.value.finished) {
            mutableState.value = state.value.copy(
                support = state.value.support.toggle(enabled)
            )
        }
    }

    fun requestHelp() {
        if (state.value.phase == ConversationPhase.READY && !state.value.finished) {
            mutableState.value = state.value.copy(
                support = state.value.support.request()
            )
        }
    }

    fun listen(text: String) {
        // Fetches speech for the text in the current voice, then plays it through the shared play
        // path.
        play { speech.speak(text, state.value.voice) }
    }

    fun listenToSelf() {
        // Does nothing if no recording has been captured yet.
        recording?.let { captured -> play { captured.playback } }
    }

    /**
     * Shared path for one-off playback. It runs only from READY, takes a new revision, and returns
     * to READY unless another operation has replaced it.
     */
    private fun play(audio: suspend () -> ByteArray) {
        if (state.value.phase != ConversationPhase.READY) return
        val revision = ++generation
        mutableState.value = state.value.copy(phase = ConversationPhase.PLAYING, error = null)
        operation = scope.launch {
            try {
                val bytes = audio()
                ensureCurrent(revision)
                // Uses the speed at the moment the bytes arrive, not when the call was made.
                playback.play(bytes, state.value.speed)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                if (generation == revision) {
                    mutableState.value = state.value.copy(error = message(failure))
                }
            } finally {
                if (generation == revision) {
                    mutableState.value = state.value.copy(phase = ConversationPhase.READY)
                }
            }
        }
    }

    fun finish() {
        // Ending by hand needs at least three messages, e.g. a user line, an assistant reply and
        // another line. Two messages are rejected.
        if (state.value.phase != ConversationPhase.READY || state.value.finished || state.value.messages.size < 3) return
        mutableState.value = state.value.copy(
            phase = ConversationPhase.SAVING,
            finished = true
        )
        operation = scope.launch {
            try {
                saveResult()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A ServiceFailure from saveResult is replaced by this generic message. The
                // finished flag stays set, so retrySave can take over.
                mutableState.value = state.value.copy(
                    error = "Ekki tókst að vista samantektina. Reyndu aftur."
                )
            } finally {
                mutableState.value = state.value.copy(phase = ConversationPhase.READY)
            }
        }
    }

    fun retrySave() {
        // A retry needs a finished conversation that is not saved yet.
        if (state.value.phase != ConversationPhase.READY || !state.value.finished || state.value.saved) return
        mutableState.value = state.value.copy(phase = ConversationPhase.SAVING)
        operation = scope.launch {
            try {
                saveResult()
                mutableState.value = state.value.copy(error = null)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                mutableState.value = state.value.copy(
                    error = "Ekki tókst að vista samantektina. Reyndu aftur."
                )
            } finally {
                mutableState.value = state.value.copy(phase = ConversationPhase.READY)
            }
        }
    }

    private suspend fun saveResult() {
        // Runs without cancellation so stop or a cancelled scope cannot interrupt the result
        // build, the save call or the saved flag.
        withContext(NonCancellable) {
            mutableState.value = state.value.copy(phase = ConversationPhase.SAVING)
            val completed = result ?: ConversationResult(
                id = UUID.randomUUID().toString(),
                scenarioId = if (state.value.goalReached) state.value.lesson.scenarioId else null,
                score = state.value.score,
                independent = state.value.support.independent(state.value.lesson.level),
                completedAt = System.currentTimeMillis(),
                reviewExamples = state.value.messages.mapNotNull { it.reply }.flatMap { it.corrections }.map {
                    StudyExample(it.corrected, it.explanation)
                } + state.value.assessments.filterNotNull().flatMap { assessment ->
                    val scoring = SentenceScoring(assessment.text, state.value.learnerName)
                    scoring.evaluated(assessment.words)
                        .filter { !it.passed && !scoring.isUnscored(it.text) }
                        .map { word ->
                            StudyExample(
                                danish = word.text,
                                icelandic = "Úr samtalinu: ${state.value.lesson.title}"
                            )
                        }
                }.distinctBy { it.danish }
            ).also { result = it }
            try {
                save(completed)
            } catch (_: Exception) {
                // Any error from the callback becomes a ServiceFailure, and saved stays false.
                throw ServiceFailure("Ekki tókst að vista samantektina. Reyndu vistun aftur áður en þú ferð til baka.")
            }
            mutableState.value = state.value.copy(saved = true)
        }
    }

    /**
     * Throws when the coroutine is cancelled or a newer operation has bumped the generation; both
     * cases go through the callers' cancellation branches.
     */
    private suspend fun ensureCurrent(revision: Long) {
        currentCoroutineContext().ensureActive()
        if (generation != revision) throw CancellationException()
    }

    /**
     * A ServiceFailure shows its own message; any other error, or one with no message, gets the
     * generic connection text.
     */
    private fun message(error: Exception): String =
        (error as? ServiceFailure)?.message ?: "Náði ekki sambandi við talþjónustuna. Reyndu aftur; fyrri umferðir haldast."
}
