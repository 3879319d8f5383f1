package com.veltera.danskan.audio

/** Plays an in-memory audio clip. */
interface AudioPlayback {
    /**
     * Suspends until the clip finishes playing.
     */
    suspend fun play(
        bytes: ByteArray,
        speed: Float,
    )

    /**
     * Ends playback and cancels any waiting play().
     */
    fun stop()
}
