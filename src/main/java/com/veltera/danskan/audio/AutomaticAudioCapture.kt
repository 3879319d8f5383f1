package com.veltera.danskan.audio

/** Listens for one handsfree utterance; returns null when no speech was heard. */
interface AutomaticAudioCapture {
    /**
     * Suspends until speech ends or the limit is reached.
     */
    suspend fun listen(): Recording?

    fun cancel()
}
