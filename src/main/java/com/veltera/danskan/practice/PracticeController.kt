/*
 * Runs one learner's practice session. It keeps a PracticeViewState in a StateFlow and moves it
 * between the READY, RECORDING, ASSESSING, PLAYING and SAVING phases, launching coroutines on the
 * given scope for capture, speech assessment, playback and saves. Each operation increments
 * generation and keeps the result as its revision. A coroutine writes results only while the two
 * still match, so pause() or a newer operation makes older work drop its results. Progress saves
 * run under the writes mutex on the io dispatcher. Conversation, study and hands-free saves run
 * NonCancellable and apply their change to the newest progress.
 */
package com.veltera.danskan.practice

import com.veltera.danskan.audio.AudioCapture
import com.veltera.danskan.audio.AudioPlayback
import com.veltera.danskan.audio.Recording
import com.veltera.danskan.network.ServiceFailure
import com.veltera.danskan.network.Voice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * With a null curriculum the session stays on Exercise.foundation, selectLesson does nothing, and
 * a numbered line can never pass because the recognized number is always null.
 */
class PracticeController(
    private val scope: CoroutineScope,
    internal val userId: String,
    internal val store: ProgressStore,
    private val speech: PracticeSpeech,
    private val capture: AudioCapture,
    internal val playback: AudioPlayback,
    initial: PracticeProgress,
    voice: Voice = Voice.FREJA,
    speed: Float = 1f,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val curriculum: Curriculum? = null,
) {
    /**
     * The stored number set for the stored lesson goes into prepare, so a numbers lesson can be
     * rebuilt from the numbers saved by selectLesson.
     */
    private val initialLesson = curriculum?.prepare(initial.lessonId, initial.numberSets[initial.lessonId]) ?: Exercise.foundation

    /**
     * A failed check throws IllegalArgumentException from the constructor, so a caller must bring
     * a stored index into range before building the controller.
     */
    init {
        // The stored line index must address a line of the lesson, except in quizzes.
        require(initial.lineIndex >= 0 && (initialLesson.isQuiz || initial.lineIndex < initialLesson.lines.size))
    }

    /**
     * An empty lesson gets no words, so visibleWords is never asked for a line the lesson does not
     * have.
     */
    internal val mutableState = MutableStateFlow(PracticeViewState(
        progress = initial,
        lesson = initialLesson,
        quiz = if (initialLesson.isQuiz) QuizRun.create(initialLesson) else null,
        words = if (initialLesson.lines.isEmpty()) emptyList()
            else initial.visibleWords(initialLesson, initial.lineIndex),
        voice = voice,
        speed = speed,
    ))
    val state: StateFlow<PracticeViewState> = mutableState.asStateFlow()

    /**
     * Holds the most recently launched coroutine; play, saveChange, moveTo and finishRecording
     * replace it, and pause cancels it.
     */
    private var operation: Job? = null
    /**
     * Holds the automatic stop timer started by startRecording.
     */
    private var recordingLimit: Job? = null
    @Volatile
    internal var generation = 0L
    /**
     * Makes store.save calls and the matching progress updates in state happen one at a time,
     * across session operations and side writes.
     */
    private val writes = Mutex()
    /**
     * Holds the last finished capture; listenToSelf and feedback read it, and line, lesson and
     * name changes set it back to null.
     */
    private var recording: Recording? = null

    /**
     * Recording starts only from READY, on a non-quiz line whose speaker is "learner"; any other
     * state makes the call do nothing.
     */
    fun startRecording() {
        val current = state.value
        if (current.phase != PracticePhase.READY ||
            current.lesson.isQuiz ||
            current.line.speaker != "learner")
            return
        try {
            // Playback is stopped before capture starts, so the two do not run at the same time.
            playback.stop()
            capture.start()
            recording = null
            mutableState.value = current.copy(
                phase = PracticePhase.RECORDING, error = null, hasRecording = false)
            recordingLimit = scope.launch {
                // Stop the capture automatically just under one minute.
                val maximumMs = 59_600L
                // After the delay, finishRecording does nothing unless the phase is still
                // RECORDING, so a timer that outlives a manual stop has no effect.
                delay(maximumMs)
                finishRecording()
            }
        } catch (error: Exception) {
            // The phase stays READY here, because RECORDING is set only after capture.start()
            // succeeds.
            mutableState.value = state.value.copy(error = error.message())
        }
    }

    /**
     * Ends capture and assesses it in a coroutine. A line with a number is judged by the number
     * heard; any other line is judged by its word scores.
     */
    fun finishRecording() {
        val active = state.value
        if (active.phase != PracticePhase.RECORDING) return
        recordingLimit?.cancel()
        recordingLimit = null
        // Increments before launching, so a pause() during capture.finish() or assessment makes
        // every later check fail and nothing is saved or shown.
        generation += 1
        val revision = generation
        mutableState.value = active.copy(phase = PracticePhase.ASSESSING)
        operation = scope.launch {
            try {
                val completed = capture.finish()
                if (generation != revision) return@launch
                recording = completed
                // hasRecording turns true before assessment ends, but listenToSelf waits for
                // READY, because play ignores every other phase.
                mutableState.value = state.value.copy(hasRecording = true)
                if (active.line.number != null) {
                    // The number heard decides whether the line passed.
                    val heard = speech.recognizeNumber(completed.assessment)
                    // If the curriculum is null, or numbers.heard returns null, passed becomes
                    // false.
                    val recognized = curriculum?.numbers?.heard(heard)
                    val passed = recognized == active.line.number
                    // Pronunciation is diagnostic only; when it fails, the
                    // recognized-number result is kept.
                    val diagnostic = try {
                        speech.assess(completed.assessment, active.line.danish)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                    if (generation != revision) return@launch
                    // If assessment failed, words is empty; if score then comes back null, only
                    // the pass or fail result is saved and a retry message is shown.
                    val words = diagnostic?.let { active.scoring.evaluated(it.words) } ?: emptyList()
                    val score = active.scoring.score(words)
                    // The pass or fail result is always saved; the pronunciation record is added
                    // on top only when a score exists.
                    persistLatest(revision) { latest -> latest.recordResult(
                        active.lesson.id,
                        active.progress.lineIndex,
                        passed).let { value ->
                            if (score == null) value else value.assessed(
                                active.lesson.key(
                                    active.progress.lineIndex,
                                    active.progress.learnerName),
                                words,
                                score)
                        } }
                    if (generation != revision) return@launch
                    mutableState.value = state.value.copy(
                        words = words,
                        error = if (score == null)
                            "Framburðarmat fékkst ekki. Þú getur reynt aftur."
                        else null,
                        numberHeard = heard,
                        numberCorrect = passed)
                    // Skips the ordinary scoring path below; the finally block still returns the
                    // phase to READY.
                    return@launch
                }
                // A non-null target means one word is being retried, so the speech service
                // assesses that target and not the whole line.
                val assessment = speech.assess(completed.assessment, active.target ?: active.line.danish)
                if (generation != revision) return@launch
                val evaluatedWords = if (active.target == null) {
                    active.scoring.evaluated(assessment.words)
                } else {
                    val retryScores = active.retry
                    // If the retry cannot use the assessment, the ServiceFailure goes to the catch
                    // below, its message is shown, and nothing is saved.
                    if (!retryScores.apply(assessment)) {
                        throw ServiceFailure(
                            "Matið náði ekki orðinu sem var verið að æfa. " +
                                "Reyndu aftur; grænu orðin halda sér.")
                    }
                    // A repeat is scored through the word retry, not the whole line.
                    retryScores.words
                }
                // A null score ends the operation before any save, so the earlier stored record
                // stays as it was.
                val score = active.scoring.score(evaluatedWords) ?: throw ServiceFailure(
                    "Ekki fékkst gilt orðamat. Reyndu aftur; fyrri niðurstaða " +
                        "heldur sér.")
                // The word record is stored first, then the line result, which comes from
                // scoring.passed for the same words.
                persistLatest(revision) { latest -> latest.assessed(
                    active.lesson.key(active.progress.lineIndex, active.progress.learnerName),
                    evaluatedWords,
                    score).recordResult(
                        active.lesson.id,
                        active.progress.lineIndex,
                        active.scoring.passed(evaluatedWords)) }
                if (generation != revision) return@launch
                mutableState.value = state.value.copy(
                    words = evaluatedWords,
                    error = null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure in an operation that is no longer current is dropped, so it cannot
                // overwrite the newer operation's state.
                if (generation == revision) {
                    mutableState.value = state.value.copy(error = error.message())
                }
            } finally {
                // Only the current operation resets the phase; a newer one, such as a play started
                // after this one, keeps its own phase.
                if (generation == revision) mutableState.value = state.value.copy(phase = PracticePhase.READY)
            }
        }
    }

    // Cancels any running operation, recording and playback and returns to READY.
    fun pause() {
        // Incrementing first makes every in-flight coroutine, including a persist waiting for the
        // lock, abandon its results even before cancellation reaches it.
        generation += 1
        operation?.cancel(); operation = null
        recordingLimit?.cancel(); recordingLimit = null
        capture.cancel(); playback.stop()
        mutableState.value = state.value.copy(phase = PracticePhase.READY)
    }

    // Saves the new position before the line is shown and played.
    fun moveTo(index: Int) {
        val current = state.value
        if (current.phase !in setOf(PracticePhase.READY, PracticePhase.PLAYING) ||
            index !in current.lesson.lines.indices ||
            index == current.progress.lineIndex)
            return
        // pause() brings the phase back to READY and increments generation before this operation
        // takes its own revision.
        if (current.phase == PracticePhase.PLAYING) pause()
        val lesson = current.lesson
        // leavingLine queues review items from the line being left, and they are saved together
        // with the new position.
        val progress = leavingLine(current).copy(
            lineIndex = index,
            positions = current.progress.positions + (lesson.id to index))
        generation += 1
        val revision = generation
        mutableState.value = current.copy(phase = PracticePhase.SAVING)
        operation = scope.launch {
            try {
                // persist throws CancellationException if a newer operation started, so a
                // superseded move never updates state.
                persist(progress, revision)
                if (generation != revision) return@launch
                recording = null
                val latest = state.value
                mutableState.value = latest.copy(
                    progress = progress,
                    phase = PracticePhase.READY,
                    words = progress.visibleWords(lesson, index),
                    error = null,
                    hasRecording = false,
                    numberHeard = null,
                    numberCorrect = if (lesson.kind == "numbers")
                        progress.runs[lesson.id]?.results?.get(index) else null)
                // The phase is READY by now, so play can start. play increments generation, so the
                // finally below leaves PLAYING in place.
                listen(state.value.line.danish)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The state is left unchanged, so the learner stays on the previous line and can
                // try again.
                if (generation == revision) mutableState.value = state.value.copy(
                    error = "Ekki tókst að vista framvinduna. Reyndu aftur.")
            } finally {
                if (generation == revision) mutableState.value = state.value.copy(
                    phase = PracticePhase.READY)
            }
        }
    }

    /**
     * Speech is produced in the currently selected voice, and the request goes through play, so
     * nothing happens outside READY.
     */
    fun listen(text: String) = play { speech.speak(text, state.value.voice) }
    /**
     * Does nothing when no recording is kept; otherwise the saved assessment bytes are played
     * again.
     */
    fun listenToSelf() { val saved = recording ?: return; play { saved.assessment } }

    // Reads every state field from one `state.value` snapshot.
    fun feedback(): FeedbackSnapshot {
        val current = state.value
        return FeedbackSnapshot(
            exercise = current.lesson.title,
            reference = current.line.danish,
            voice = current.voice.displayName,
            speed = current.speed,
            score = current.score,
            words = current.words.toList(),
            error = current.error,
            audio = recording?.assessment?.copyOf(),
        )
    }

    /**
     * Plays audio only from READY. Produces the bytes, drops them if superseded, plays them at the
     * current speed, and runs onFinished only if still current.
     */
    private fun play(onFinished: () -> Unit = {}, audio: suspend () -> ByteArray) {
        if (state.value.phase != PracticePhase.READY) return; generation += 1; val revision = generation; mutableState.value = state.value.copy(phase = PracticePhase.PLAYING, error = null)
        operation = scope.launch { try { val bytes = audio(); if (generation != revision) return@launch; playback.play(bytes, state.value.speed); if (generation == revision) onFinished() } catch (error: CancellationException) { throw error } catch (error: Exception) { if (generation == revision) mutableState.value = state.value.copy(error = error.message()) } finally { if (generation == revision) mutableState.value = state.value.copy(phase = PracticePhase.READY) } }
    }
    /**
     * Ignored outside READY; speed is clamped, so 2.0 becomes 1.3 and 0.5 becomes 0.6.
     */
    fun configure(voice: Voice, speed: Float) { if (state.value.phase == PracticePhase.READY) mutableState.value = state.value.copy(voice = voice, speed = speed.coerceIn(0.6f, 1.3f)) }

    // Not tied to the generation, so pause() does not stop this write.
    suspend fun recordConversation(result: ConversationResult) = withContext(NonCancellable) { writes.withLock {
        // Progress is read inside the lock, so this change builds on any save that finished before
        // it.
        val progress = state.value.progress.withConversation(result)
        withContext(io) { store.save(userId, progress) }
        mutableState.value = state.value.copy(progress = progress)
    } }

    // No flow generation follows these writes; they cannot stop an ongoing request.
    suspend fun saveStudy(data: StudyData) = withContext(NonCancellable) { writes.withLock {
        // Replaces only the study data in the newest progress; lesson position and records are
        // kept as they are.
        val progress = state.value.progress.copy(study = data)
        withContext(io) { store.save(userId, progress) }
        mutableState.value = state.value.copy(progress = progress)
    } }
    /**
     * All three hands-free entries go through saveHandsfree, so they share its lock,
     * NonCancellable context and word refresh.
     */
    suspend fun recordHandsfree(attempt: HandsfreeAttempt) = saveHandsfree { it.withHandsfreeAttempt(attempt) }
    suspend fun finishHandsfreeRound(id: String, passed: Boolean) = saveHandsfree { it.withHandsfreeRound(id, passed) }
    /**
     * The line is queued for review with the current time in milliseconds.
     */
    suspend fun queueHandsfreeReview(line: LessonLine) = saveHandsfree { it.copy(study = it.study.queue(line.danish, line.icelandic, System.currentTimeMillis())) }
    private suspend fun saveHandsfree(change: (PracticeProgress) -> PracticeProgress) = withContext(NonCancellable) { writes.withLock {
        val current = state.value
        val progress = change(current.progress)
        withContext(io) { store.save(userId, progress) }
        // Takes the record key of the current line only when that index exists in the lesson, for
        // example not in an empty lesson.
        val currentKey = if (current.lesson.lines.getOrNull(current.progress.lineIndex) != null)
            current.lesson.key(current.progress.lineIndex, current.progress.learnerName) else null
        // If the change altered the current line's record, its stored words are shown; otherwise
        // the words on screen stay.
        val words = if (currentKey != null && progress.records[currentKey] != current.progress.records[currentKey])
            progress.records[currentKey]?.words ?: current.words else current.words
        mutableState.value = state.value.copy(progress = progress, words = words)
    } }

    // Clears the result so the same line can be tried again.
    fun repeatSentence() {
        // Only the shown result is cleared; stored progress is not touched.
        if (state.value.phase != PracticePhase.READY) return
        recording = null
        mutableState.value = state.value.copy(words = emptyList(), error = null,
            hasRecording = false, numberHeard = null, numberCorrect = null)
    }

    fun selectLesson(id: String, onSaved: () -> Unit = {}) {
        // Nothing happens without a curriculum or outside READY.
        val curriculum = curriculum ?: return
        if (state.value.phase != PracticePhase.READY) return
        val current = state.value.progress
        val completed = current.runs[id]?.finished == true
        val lesson = curriculum.prepare(id, if (completed) null else current.numberSets[id])
        // Otherwise it resumes from the lesson's saved position, then from the live index if it is
        // already the current lesson, and falls back to 0.
        val resume = if (completed) 0 else current.positions[id] ?: if (current.lessonId == id) current.lineIndex else 0
        // The current lesson's position is recorded too; the target entry is added last, so it
        // wins when id is the current lesson.
        val positions = current.positions + (current.lessonId to current.lineIndex) + (id to resume)
        // The generated numbers are kept, so the constructor's prepare call gets the same set when
        // the session is rebuilt.
        val numbers = if (lesson.kind == "numbers") current.numberSets + (id to lesson.lines.mapNotNull { it.number }) else current.numberSets
        val runs = if (completed) current.runs + (id to LessonRun()) else current.runs
        saveChange(current.copy(
            lessonId = id,
            lineIndex = resume,
            positions = positions,
            numberSets = numbers,
            runs = runs)) {
                // Runs only after a successful save by the current operation.
                recording = null
                mutableState.value = state.value.copy(
                    lesson = lesson,
                    quiz = if (lesson.isQuiz) QuizRun.create(lesson) else null,
                    words = if (completed || lesson.lines.isEmpty()) emptyList()
                        else current.visibleWords(lesson, resume),
                    hasRecording = false, numberHeard = null, numberCorrect = null)
                onSaved()
                // A quiz does not play any line on entry; any other lesson plays its first shown
                // line.
                if (!lesson.isQuiz) listen(state.value.line.danish)
            }
    }

    fun saveName(name: String) {
        if (state.value.phase != PracticePhase.READY) return
        // Surrounding whitespace is trimmed and the name is cut to 80 characters.
        val clean = name.trim().take(80)
        // The line's record key includes learnerName, so the result on screen is cleared after the
        // save.
        saveChange(state.value.progress.copy(learnerName = clean)) { repeatSentence() }
    }

    fun finishLesson(onSaved: () -> Unit) {
        val current = state.value
        if (current.phase != PracticePhase.READY) return
        // A lesson already marked finished calls onSaved at once, without saving.
        if (current.progress.runs[current.lesson.id]?.finished == true) return onSaved()
        val quiz = current.quiz
        val progress = if (quiz == null) leavingLine(current).finish(current.lesson.id, current.lesson.learnerIndices)
            else {
                // An unfinished quiz cannot be finished; the call returns without calling onSaved.
                if (!quiz.finished) return
                // A quiz passes at a score of 70 or more.
                val progress = current.progress.recordResult(
                    current.lesson.id, 0, quiz.score >= 70.0)
                progress.finish(current.lesson.id, listOf(0))
            }
        saveChange(progress, onSaved)
    }

    // When leaving a learner line, queues its unpassed words for review; when no
    // word failed and the line is not complete, the whole line is queued instead.
    private fun leavingLine(before: PracticeViewState): PracticeProgress =
        if (before.lesson.isQuiz || before.line.speaker != "learner" || before.line.number != null ||
            before.words.isEmpty()
        ) before.progress else {
            // Unscored words are skipped, and words with the same normalized text are queued once.
            val unpassed = before.words.filter {
                !before.scoring.isUnscored(it.text) && !it.passed
            }.distinctBy { normalizedWord(it.text) }
            var study = before.progress.study
            for (word in unpassed) {
                study = study.queue(word.text, "Úr setningunni: ${before.line.danish}",
                    System.currentTimeMillis())
            }
            // complete comes from the view state; if no word failed but the line is not complete,
            // the whole sentence is queued with its Icelandic text.
            if (unpassed.isEmpty() && !before.complete) {
                study = study.queue(before.line.danish, before.line.icelandic,
                    System.currentTimeMillis())
            }
            before.progress.copy(study = study)
        }

    fun listenToQuestion() {
        // Only an unfinished quiz item can be played; otherwise nothing happens.
        val item = state.value.quiz?.takeIf { !it.finished } ?: return
        play({
            // The quiz is read again after playback, so answers given meanwhile are kept when
            // heard is set.
            val latest = state.value.quiz
            mutableState.value = state.value.copy(quiz = latest?.copy(heard = true))
        }) { speech.speak(item.item.danish, state.value.voice) }
    }
    /**
     * Outside READY an answer is ignored; without a quiz the state keeps a null quiz.
     */
    fun answerQuiz(value: String) { if (state.value.phase == PracticePhase.READY) mutableState.value = state.value.copy(quiz = state.value.quiz?.answer(value)) }
    fun nextQuestion() { if (state.value.phase == PracticePhase.READY) mutableState.value = state.value.copy(quiz = state.value.quiz?.next()) }

    /**
     * Shared save path. Progress and READY are applied and onSaved runs only if no newer operation
     * started, so onSaved can start playback.
     */
    private fun saveChange(progress: PracticeProgress, onSaved: () -> Unit) {
        generation += 1; val revision = generation; mutableState.value = state.value.copy(phase = PracticePhase.SAVING, error = null)
        operation = scope.launch { try {
            persist(progress, revision); if (generation == revision) { mutableState.value = state.value.copy(progress = progress, phase = PracticePhase.READY); onSaved() } } catch (error: CancellationException) { throw error } catch (error: Exception) { if (generation == revision) mutableState.value = state.value.copy(error = "Ekki tókst að vista framvinduna. Reyndu aftur.") } finally { if (generation == revision) mutableState.value = state.value.copy(phase = PracticePhase.READY) }
        }
    }

    /**
     * Returns no words when the lesson's run has no result for the index. If there is no run at
     * all, the comparison with false fails, so the stored record's words are used.
     */
    private fun PracticeProgress.visibleWords(
        lesson: Exercise, index: Int,
    ): List<AssessedWord> = if (runs[lesson.id]?.results?.containsKey(index) == false) emptyList()
        else records[lesson.key(index, learnerName)]?.words.orEmpty()

    private suspend fun persist(progress: PracticeProgress, revision: Long): Unit = withContext(io) {
        // The revision is checked after the lock is taken, so a save that waited behind another
        // write is dropped if the session moved on meanwhile.
        writes.withLock { ensureActive(); if (generation != revision) throw CancellationException(); store.save(userId, progress) }
    }
    /**
     * An assessment's result is applied under the lock to the latest progress and shown at once, so
     * a study, conversation or hands-free save that finished while the recording was assessed is
     * kept, and one that follows builds on this result.
     */
    private suspend fun persistLatest(revision: Long, change: (PracticeProgress) -> PracticeProgress): Unit = withContext(io) {
        // The change is applied to progress read inside the lock, not to the progress captured
        // when the recording finished.
        writes.withLock { ensureActive(); if (generation != revision) throw CancellationException()
            change(state.value.progress).let { store.save(userId, it); mutableState.value = state.value.copy(progress = it) } }
    }
    /**
     * Only ServiceFailure messages reach the learner; any other exception shows a general
     * connection message.
     */
    internal fun Exception.message(): String = (this as? ServiceFailure)?.message ?:
        "Ekki tókst að ljúka aðgerðinni. Athugaðu nettenginguna og reyndu aftur. Fyrri niðurstöður haldast."

}
