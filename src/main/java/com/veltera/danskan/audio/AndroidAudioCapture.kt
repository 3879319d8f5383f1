/*
 * Records 16 kHz mono 16-bit PCM from the microphone and turns it into a playback WAV plus audio
 * for assessment. start opens an AudioRecord and launches an IO coroutine that copies samples into
 * a fixed buffer until a shared flag clears. The Active record keeps the recorder, that flag and
 * the pending result so that finish or cancel can stop the capture. Calls must alternate: start
 * fails while a capture is active, and finish or cancel clears it.
 */
package com.veltera.danskan.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.veltera.danskan.network.ServiceFailure
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class AndroidAudioCapture(private val context: Context) : AudioCapture {
    private data class Active(
        val recorder: AudioRecord,
        val running: AtomicBoolean,
        val data: Deferred<ShortArray>,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var active: Active? = null

    override fun start() {
        // Throws IllegalStateException if the previous capture was never finished or cancelled.
        check(active == null)
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw ServiceFailure("Leyfðu hljóðnemann til að taka upp æfingu.")
        }
        val minimum = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when the device rejects this format.
        if (minimum <= 0) {
            throw ServiceFailure("Síminn gat ekki opnað hljóðnemann fyrir þessa upptöku.")
        }
        val format = AudioFormat.Builder()
            .setSampleRate(16000)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        val recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(minimum * 2, 6400))
            .build()
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw ServiceFailure("Ekki tókst að ræsa hljóðnemann.")
        }
        try {
            recorder.startRecording()
        } catch (error: Exception) {
            recorder.release()
            throw error
        }

        val running = AtomicBoolean(true)
        val data = scope.async {
            // 960000 samples at 16000 per second caps a take at 60 seconds, and the loop ends once
            // the buffer is full.
            val output = ShortArray(960000)
            val frame = ShortArray(320)
            var count = 0
            try {
                while (running.get() && isActive && count < output.size) {
                    // The read length is clamped so the last read cannot run past the end of
                    // output.
                    val read = recorder.read(frame, 0, minOf(frame.size, output.size - count), AudioRecord.READ_BLOCKING)
                    when {
                        read > 0 -> {
                            frame.copyInto(output, destinationOffset = count, startIndex = 0, endIndex = read)
                            count += read
                        }
                        read == 0 -> Unit
                        // A negative result is a failure only while still running; after finish or
                        // cancel it just ends the loop with the samples so far.
                        running.get() -> throw ServiceFailure("Upptakan stöðvaðist. Reyndu aftur.")
                        else -> break
                    }
                }
                output.copyOf(count)
            } finally {
                running.set(false)
                try {
                    recorder.stop()
                } catch (_: IllegalStateException) {
                    // The recorder may not be in a stoppable state; it is released either way.
                }
                recorder.release()
            }
        }
        active = Active(recorder, running, data)
    }

    override suspend fun finish(): Recording {
        val current = active ?: throw ServiceFailure("Engin upptaka fannst. Reyndu aftur.")
        try {
            // Capture continues another 400 ms before the flag is cleared, so trailing speech is
            // kept.
            delay(400)
            current.running.set(false)
            val samples = current.data.await()
            // 4000 samples is 250 ms at 16 kHz.
            if (samples.size < 4000) {
                throw ServiceFailure("Upptakan var of stutt. Haltu hnappnum inni meðan þú talar.")
            }
            val (playback, assessment) = withContext(Dispatchers.Default) {
                val normalized = Wav.normalize(samples)
                // Playback uses the normalized samples, but assessment gets the raw ones.
                Wav.encode(normalized) to Wav.assessmentAudio(samples)
            }
            return Recording(playback, assessment)
        } finally {
            current.running.set(false)
            // The identity check keeps a newer capture from being cleared if cancel and start ran
            // while this call was suspended.
            if (active === current) active = null
            // Covers finish being cancelled during the delay or await, so the coroutine never
            // outlives the call.
            if (current.data.isActive) {
                current.data.cancel()
            }
        }
    }

    /**
     * Discards the capture without waiting; the coroutine's cleanup releases the recorder.
     */
    override fun cancel() {
        val current = active ?: return
        active = null
        current.running.set(false)
        current.data.cancel()
    }
}
