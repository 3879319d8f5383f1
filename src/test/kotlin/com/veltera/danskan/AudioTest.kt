package com.veltera.danskan

import com.veltera.danskan.audio.SpeechEnd
import com.veltera.danskan.audio.SpeechWindow
import com.veltera.danskan.audio.Wav
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioTest {
    private val loud = ShortArray(1_600) { if (it % 2 == 0) 3_000 else -3_000 }
    private val quiet = ShortArray(1_600)

    @Test
    fun wavIsSixteenKilohertzMonoWithA44ByteHeader() {
        val wav = Wav.encode(ShortArray(960_000))
        // Sixty seconds is exactly the size the speech service accepts.
        assertEquals(1_920_044, wav.size)
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(16_000, header.getInt(24))
        assertEquals(1_920_000, header.getInt(40))
        assertEquals(1_920_044, Wav.assessmentAudio(ShortArray(960_000)).size)
    }

    @Test
    fun normalizeRaisesThePeakAndLeavesSilence() {
        assertArrayEquals(ShortArray(5), Wav.normalize(ShortArray(5)))
        assertArrayEquals(shortArrayOf(0, 29_490, -29_490), Wav.normalize(shortArrayOf(0, 100, -100)))
    }

    @Test
    fun speechEndsAfterAPauseAndSilenceEndsInNoSpeech() {
        val speaking = SpeechWindow()
        repeat(5) { assertEquals(SpeechEnd.CONTINUE, speaking.accept(loud, loud.size)) }
        repeat(7) { assertEquals(SpeechEnd.CONTINUE, speaking.accept(quiet, quiet.size)) }
        assertEquals(SpeechEnd.SPEECH_ENDED, speaking.accept(quiet, quiet.size))

        val silent = SpeechWindow()
        repeat(59) { assertEquals(SpeechEnd.CONTINUE, silent.accept(quiet, quiet.size)) }
        assertEquals(SpeechEnd.NO_SPEECH, silent.accept(quiet, quiet.size))
        // Only the samples read count, not what an earlier frame left behind.
        assertEquals(SpeechEnd.CONTINUE, SpeechWindow().accept(loud, 0))
    }
}
