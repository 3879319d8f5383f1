/*
 * Runs a hands-free drill over scripted exercises: a coroutine launched by start speaks each
 * non-learner line, prompts each learner line, captures speech, scores it and saves results
 * through the injected callbacks. Each exercise plays twice in a row, then the next one follows,
 * wrapping to the first after the last. Every change is published as a HandsfreeState through the
 * StateFlow. The run ends on stop, on two empty captures in a row, or on any failure.
 */
package com.veltera.danskan.practice

import com.veltera.danskan.audio.AudioPlayback
import com.veltera.danskan.audio.AutomaticAudioCapture
import com.veltera.danskan.network.ServiceFailure
import com.veltera.danskan.network.Voice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persist one hands-free attempt: only the learner's lines of a scripted exercise are accepted,
 * and the stored key is the exercise line key.
 */
fun PracticeProgress.withHandsfreeAttempt(attempt: HandsfreeAttempt): PracticeProgress {
    // Throws IllegalArgumentException for a non-scripted exercise or a line index that is not one
    // of the learner's; the key also carries the learner name, so each name gets its own stored
    // result.
    require(
        attempt.exercise.kind == "scripted" &&
            attempt.exercise.learnerIndices.contains(attempt.index),
    )
    return assessed(
        key = attempt.exercise.key(attempt.index, attempt.learnerName),
        words = attempt.words,
        score = attempt.score,
    )
}

/**
 * Count a passed round: the completion count for [id] grows by one, capped at two.
 */
fun PracticeProgress.withHandsfreeRound(
    id: String,
    passed: Boolean,
): PracticeProgress {
    require(id.isNotBlank())
    // A failed round leaves progress untouched; a passed one moves 0 to 1 and 1 to 2, and at 2 it
    // stays 2.
    if (!passed) return this
    val next = (completions[id] ?: 0) + 1
    return copy(completions = completions + (id to next.coerceAtMost(2)))
}

class HandsfreeController(
    private val scope: CoroutineScope,
    private val exercises: List<Exercise>,
    private val initial: PracticeProgress,
    private val speech: PracticeSpeech,
    private val capture: AutomaticAudioCapture,
    private val playback: AudioPlayback,
    val voice: Voice = Voice.FREJA,
    val speed: Float = 1f,
    private val saveAttempt: suspend (HandsfreeAttempt) -> Unit,
    private val saveReview: suspend (LessonLine) -> Unit,
    private val saveRound: suspend (String, Boolean) -> Unit,
) {
    init {
        // Each exercise must be scripted and have learner lines, since run scores learner lines
        // and saves them as scripted attempts.
        require(exercises.isNotEmpty() && exercises.all { it.kind == "scripted" && it.learnerIndices.isNotEmpty() })
    }

    private val mutableState = MutableStateFlow(HandsfreeState())
    val state: StateFlow<HandsfreeState> = mutableState.asStateFlow()
    /**
     * Insertion-ordered, so the first key is the oldest entry added; a cache hit does not move it.
     */
    private val prompts = linkedMapOf<String, ByteArray>()
    private var operation: Job? = null

    fun start() {
        // The phase never returns to READY and operation is never cleared, so each controller
        // launches at most one run, and a stop before start blocks it.
        if (state.value.phase != HandsfreePhase.READY || operation != null) return
        mutableState.value = state.value.copy(phase = HandsfreePhase.PLAYING)
        operation = scope.launch {
            try {
                run()
            } catch (expected: CancellationException) {
                throw expected
            } catch (failure: Exception) {
                mutableState.value = state.value.copy(
                    error = (failure as? ServiceFailure)?.message ?: "Æfingin stöðvaðist. Ekki tókst að ljúka eða vista næsta skref. Fyrri niðurstöður haldast.",
                )
            } finally {
                // Runs after a normal end, a failure or a cancel, so capture and playback are
                // released and the phase ends at STOPPED with any error kept.
                capture.cancel()
                playback.stop()
                prompts.clear()
                mutableState.value = state.value.copy(phase = HandsfreePhase.STOPPED)
            }
        }
    }

    fun stop(message: String? = null) {
        operation?.cancel()
        capture.cancel()
        playback.stop()
        mutableState.value = state.value.copy(
            phase = HandsfreePhase.STOPPED,
            message = message ?: state.value.message,
        )
    }

    private suspend fun say(text: String, icelandic: Boolean = false) {
        currentCoroutineContext().ensureActive()
        mutableState.value = state.value.copy(
            phase = HandsfreePhase.PLAYING,
            message = if (icelandic) text else null,
        )
        // The language prefix keeps the same text in Danish and Icelandic as separate entries.
        val key = "${if (icelandic) "is" else "da"}|$text"
        // Small cache of synthesized prompts; the oldest entry is evicted once 32 are held.
        val audio = prompts[key] ?: (if (icelandic) speech.speakIcelandic(text) else speech.speak(text, voice)).also {
            currentCoroutineContext().ensureActive()
            // Clips over 1,000,000 bytes are still played, just not cached.
            if (it.size <= 1_000_000) {
                if (prompts.size >= 32) prompts.remove(prompts.keys.first())
                prompts[key] = it
            }
        }
        currentCoroutineContext().ensureActive()
        // Icelandic feedback plays at normal speed; only Danish lines use the chosen speed.
        playback.play(audio, if (icelandic) 1f else speed)
    }

    private suspend fun run() {
        var consecutiveMisses = 0
        // Resume at the first exercise that has been completed fewer than twice.
        var pending = exercises.drop(exercises.indexOfFirst { (initial.completions[it.id] ?: 0) < 2 }.coerceAtLeast(0))
        // When every exercise already has two completions, indexOfFirst gives -1, which is coerced
        // to 0, so the run starts at the first exercise.
        while (currentCoroutineContext().isActive) {
            pending.forEach { exercise ->
                repeat(2) { repetition ->
                    val lineResults = mutableListOf<Boolean>()
                    exercise.lines.forEachIndexed { lineIndex, rawLine ->
                        currentCoroutineContext().ensureActive()
                        val line = rawLine.personalized(initial.learnerName)
                        // A fresh state per line clears the previous line's words, score and
                        // attempt; round is 1 or 2.
                        mutableState.value = HandsfreeState(phase = HandsfreePhase.PLAYING, exercise = exercise, line = line, round = repetition + 1)
                        if (line.speaker != "learner") {
                            say(line.danish)
                            // Non-learner lines are only spoken, so lineResults holds one entry
                            // per learner line.
                            return@forEachIndexed
                        }
                        val scoring = SentenceScoring(line.danish, initial.learnerName)
                        var lineAttempts = 0
                        var lineSolved = false
                        while (lineAttempts < 3 && !lineSolved) {
                            say(line.danish)
                            delay(350)
                            mutableState.value = state.value.copy(phase = HandsfreePhase.LISTENING, message = "Þú mátt tala núna")
                            val audio = capture.listen()
                            currentCoroutineContext().ensureActive()
                            // A miss uses none of the three attempts and consecutiveMisses spans
                            // lines and exercises; miss, answer, miss keeps the attempt count at 1
                            // and the run going, but two misses in a row end it.
                            if (audio == null) {
                                consecutiveMisses++
                                if (consecutiveMisses >= 2) {
                                    say("Handfrjálsri æfingu er hætt.", true)
                                    return
                                }
                                say("Ég heyri ekki í þér.", true)
                                continue
                            }
                            consecutiveMisses = 0
                            lineAttempts++
                            mutableState.value = state.value.copy(phase = HandsfreePhase.ASSESSING, attempt = lineAttempts, message = null)
                            val assessment = speech.assess(audio.assessment, line.danish)
                            currentCoroutineContext().ensureActive()
                            val words = scoring.evaluated(assessment.words)
                            // A null score aborts the whole run; start's catch shows this
                            // ServiceFailure's message.
                            val score = scoring.score(words) ?: throw ServiceFailure("Ekki fékkst gilt orðamat. Reyndu æfinguna aftur.")
                            lineSolved = scoring.passed(words)
                            mutableState.value = state.value.copy(phase = HandsfreePhase.SAVING)
                            // Every scored attempt is saved, failed ones included, before its
                            // result is shown.
                            saveAttempt(HandsfreeAttempt(exercise, lineIndex, words, score, initial.learnerName))
                            currentCoroutineContext().ensureActive()
                            mutableState.value = state.value.copy(words = words, score = score, passed = lineSolved)
                            when {
                                lineSolved -> say("Flott!", true)
                                lineAttempts < 3 -> say("Reyndu aftur.", true)
                                else -> {
                                    // After the third failed attempt the line goes to saveReview
                                    // and lineSolved stays false, so this round cannot pass.
                                    saveReview(line)
                                    say("Förum í næstu línu.", true)
                                }
                            }
                        }
                        lineResults += lineSolved
                    }
                    currentCoroutineContext().ensureActive()
                    mutableState.value = state.value.copy(phase = HandsfreePhase.SAVING)
                    // Called after each of the two repetitions, passing true only when every
                    // learner line was solved; with no learner lines it passes false.
                    saveRound(exercise.id, lineResults.isNotEmpty() && lineResults.all { it })
                    currentCoroutineContext().ensureActive()
                }
            }
            // After the first pass, every later pass covers all exercises from the start.
            pending = exercises
        }
    }
}
