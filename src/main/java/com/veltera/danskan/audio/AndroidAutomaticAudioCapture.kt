/*
 * Records one handsfree utterance as 16 kHz mono 16-bit PCM on the IO dispatcher, and a mutex lets
 * only one listen run at a time. Each call checks the microphone permission, builds an
 * AudioRecord, then reads 1,600-sample frames (0.1 s) into a 384,000-sample buffer (24 s). Each
 * frame goes to SpeechWindow until it reports an end, the buffer fills, or the session is
 * cancelled. cancel reaches the running session through the running field, and the read loop
 * checks that flag between frames. The result is null when no speech was heard, and otherwise a
 * Recording built with the Wav helpers.
 */
package com.veltera.danskan.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.veltera.danskan.network.ServiceFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Records from the voice-recognition source until [SpeechWindow] reports the end of speech, the
 * sample limit is reached, or [cancel] is called.
 */
internal class AndroidAutomaticAudioCapture(private val context: Context) : AutomaticAudioCapture {
    /**
     * Serialises listen calls, so a second caller waits until the first has released its recorder.
     */
    private val recording = Mutex()
    /**
     * Points at the current session's flag. Volatile because cancel may run on another thread, and
     * a cancel while nothing is recording does nothing.
     */
    @Volatile private var running: AtomicBoolean? = null

    @SuppressLint("MissingPermission")
    override suspend fun listen(): Recording? =
        withContext(Dispatchers.IO) {
            recording.withLock {
                // Checked after the lock is taken, so a caller cancelled while waiting never opens
                // the microphone.
                ensureActive()
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    throw ServiceFailure("Leyfðu hljóðnemann til að nota handfrjálsa æfingu.")
                }
                // A zero or negative result means the format is unsupported and is rejected on the
                // next line.
                val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                if (minimum <= 0) throw ServiceFailure("Síminn gat ekki opnað hljóðnemann.")
                val format =
                    AudioFormat.Builder()
                        .setSampleRate(16_000)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                val audioRecord =
                    AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(maxOf(minimum * 2, 6_400))
                        .build()
                // Each session gets its own flag, so a late cancel cannot stop a later recording.
                val active = AtomicBoolean(true)
                running = active
                try {
                    if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                        throw ServiceFailure("Ekki tókst að ræsa hljóðnemann.")
                    }
                    audioRecord.startRecording()
                    val samples = ShortArray(384_000)
                    val frame = ShortArray(1_600)
                    val window = SpeechWindow()
                    var count = 0
                    var finished = SpeechEnd.CONTINUE
                    while (active.get() && isActive && count < samples.size && finished == SpeechEnd.CONTINUE) {
                        // Near the limit the last read shrinks; at count 383,000 only 1,000
                        // samples are requested.
                        val want = minOf(frame.size, samples.size - count)
                        val read = audioRecord.read(frame, 0, want, AudioRecord.READ_BLOCKING)
                        // READ_BLOCKING waits for the full request, so zero or a negative error
                        // code means the recorder failed.
                        if (read <= 0) throw ServiceFailure("Upptakan stöðvaðist. Reyndu æfinguna aftur.")
                        frame.copyInto(samples, count, 0, read)
                        count += read
                        finished = window.accept(frame, read)
                    }
                    ensureActive()
                    // A cancel leaves the flag false, and this turns it into a
                    // CancellationException instead of returning partial audio.
                    if (!active.get()) throw CancellationException("Handsfree recording stopped")
                    // Only NO_SPEECH gives null; an end of speech or a full buffer both return the
                    // captured audio.
                    if (finished == SpeechEnd.NO_SPEECH) return@withContext null
                    val captured = samples.copyOf(count)
                    // The encoded clip uses normalised samples, while assessmentAudio receives the
                    // raw ones.
                    Recording(Wav.encode(Wav.normalize(captured)), Wav.assessmentAudio(captured))
                } finally {
                    active.set(false)
                    // The identity check keeps running unchanged if another session has replaced
                    // it.
                    if (running === active) running = null
                    try {
                        // stop throws IllegalStateException when recording never started, for
                        // example after a failed state check; it is ignored so that release still
                        // runs.
                        audioRecord.stop()
                    } catch (_: IllegalStateException) {
                    }
                    audioRecord.release()
                }
            }
        }

    override fun cancel() {
        running?.set(false)
    }
}
