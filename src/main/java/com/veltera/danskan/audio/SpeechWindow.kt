package com.veltera.danskan.audio

import kotlin.math.sqrt

/** What a hands-free listen should do after a frame. */
enum class SpeechEnd { CONTINUE, SPEECH_ENDED, NO_SPEECH }

/**
 * Voice activity over 100 ms frames: speech ends after [pauseFrames] quiet frames that follow
 * speech; with no speech in the first [waitFrames] frames the listen ends in [SpeechEnd.NO_SPEECH].
 */
class SpeechWindow(
    private val threshold: Double = 400.0,
    private val pauseFrames: Int = 8,
    private val waitFrames: Int = 60,
) {
    private var heard = false
    private var frames = 0
    private var quiet = 0

    fun accept(frame: ShortArray, count: Int): SpeechEnd {
        frames++
        val energy = (0 until count).sumOf { frame[it].toDouble() * frame[it] }
        val loud = count > 0 && sqrt(energy / count) >= threshold
        if (loud) {
            heard = true
            quiet = 0
        } else {
            quiet++
        }
        return when {
            heard && quiet >= pauseFrames -> SpeechEnd.SPEECH_ENDED
            !heard && frames >= waitFrames -> SpeechEnd.NO_SPEECH
            else -> SpeechEnd.CONTINUE
        }
    }
}
