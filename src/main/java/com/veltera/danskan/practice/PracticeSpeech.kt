package com.veltera.danskan.practice

import com.veltera.danskan.network.ServiceFailure
import com.veltera.danskan.network.Voice

/** Speech operations used by the practice logic. */
interface PracticeSpeech {
    /**
     * speak and assess have no default. The other two fail with ServiceFailure unless an
     * implementation overrides them.
     */
    suspend fun speak(text: String, voice: Voice): ByteArray

    /** Recognizes a spoken number from audio bytes. Unavailable by default. */
    suspend fun recognizeNumber(audio: ByteArray): String =
        throw ServiceFailure("Talnahlustun er ekki tiltæk.")

    /** Reads Icelandic text aloud. Unavailable by default. */
    suspend fun speakIcelandic(text: String): ByteArray =
        throw ServiceFailure("Íslensk leiðsögn er ekki tiltæk.")

    suspend fun assess(audio: ByteArray, reference: String): Assessment
}
