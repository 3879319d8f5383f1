/*
 * Plays a byte array through MediaPlayer as a suspending call that returns when the clip finishes,
 * and throws ServiceFailure on empty input, refused audio focus or a player error. play first
 * stops any earlier clip, optionally requests transient audio focus, then serves the bytes through
 * a MediaDataSource and prepares asynchronously, so the prepared, completion and error listeners
 * are what end the call. The fields player, focus and pending describe the current session.
 * release clears all three, and stop also cancels the waiting caller. Losing focus and cancelling
 * the coroutine both go through stop.
 */
package com.veltera.danskan.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.media.PlaybackParams
import com.veltera.danskan.network.ServiceFailure
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/** Plays one in-memory audio clip at a time, stopping any earlier playback first. */
internal class AndroidAudioPlayback(
    context: Context,
    private val manageFocus: Boolean = true,
) : AudioPlayback {
    private val manager = context.getSystemService(AudioManager::class.java)
    private val attributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Holds the suspended play call so that stop can cancel it; release sets it to null, which is
     * why stop copies it first.
     */
    private var pending: CancellableContinuation<Unit>? = null

    override suspend fun play(
        bytes: ByteArray,
        speed: Float,
    ): Unit =
        suspendCancellableCoroutine { continuation ->
            stop()
            // An empty clip fails at once, after stop has already ended any earlier playback, so
            // no player or focus is left behind.
            if (bytes.isEmpty()) {
                continuation.resumeWithException(ServiceFailure("Hljóðið barst ekki. Reyndu aftur."))
                return@suspendCancellableCoroutine
            }
            // Stored before focus is requested, so that a focus loss stops and cancels this call.
            pending = continuation
            focus =
                if (manageFocus) {
                    // The listener reacts only to transient or permanent loss; other focus changes
                    // leave playback running.
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener { change ->
                            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS) {
                                stop()
                            }
                        }
                        .build()
                } else {
                    null
                }
            // When focus is refused, release abandons the request and clears pending before the
            // call fails.
            if (focus != null && manager.requestAudioFocus(focus!!) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                release()
                continuation.resumeWithException(ServiceFailure("Hljóðspilun er ekki tiltæk núna. Reyndu aftur."))
                return@suspendCancellableCoroutine
            }

            val createdPlayer = MediaPlayer()
            player = createdPlayer
            // Cancelling the caller stops playback and frees the player and focus. stop's own
            // cancel on the already cancelled continuation has no further effect.
            continuation.invokeOnCancellation { stop() }
            try {
                createdPlayer.setAudioAttributes(attributes)
                createdPlayer.setDataSource(
                    object : MediaDataSource() {
                        override fun getSize(): Long = bytes.size.toLong()

                        override fun readAt(
                            position: Long,
                            buffer: ByteArray,
                            offset: Int,
                            size: Int,
                        ): Int {
                            // Reads at or past the end return -1, which marks end of stream for
                            // MediaDataSource.
                            if (position < 0 || position >= bytes.size) return -1
                            // For example, with 10 bytes, position 8 and size 4, count is min(4,
                            // 2) = 2 and bytes 8..9 are copied.
                            val count = min(size, bytes.size - position.toInt())
                            bytes.copyInto(buffer, offset, position.toInt(), position.toInt() + count)
                            return count
                        }

                        // Nothing to close, because the data is the captured array.
                        override fun close() = Unit
                    },
                )
                // A prepare that arrives after the call was cancelled or finished is ignored and
                // does not start playback.
                createdPlayer.setOnPreparedListener { preparedPlayer ->
                    if (!continuation.isActive) return@setOnPreparedListener
                    // The requested speed is clamped, so 2.0 plays at 1.3 and 0.4 plays at 0.6.
                    try {
                        // Speed may vary within bounds; pitch stays fixed.
                        preparedPlayer.playbackParams =
                            PlaybackParams()
                                .setSpeed(speed.coerceIn(0.6f, 1.3f))
                                .setPitch(1.0f)
                        preparedPlayer.start()
                    } catch (_: Exception) {
                        release()
                        continuation.resumeWithException(ServiceFailure("Ekki tókst að spila hljóðið."))
                    }
                }
                // Releases before resuming, so the player and focus are gone by the time play
                // returns.
                createdPlayer.setOnCompletionListener {
                    release()
                    if (continuation.isActive) continuation.resume(Unit)
                }
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                createdPlayer.setOnErrorListener { _, _, _ ->
                    release()
                    if (continuation.isActive) {
                        continuation.resumeWithException(ServiceFailure("Ekki tókst að spila hljóðið."))
                    }
                    true
                }
                // Returns immediately; play stays suspended until one of the listeners above
                // resumes or fails the continuation.
                createdPlayer.prepareAsync()
            } catch (_: Exception) {
                // Covers setup failures such as a rejected data source, and releases the
                // half-built player.
                release()
                if (continuation.isActive) {
                    continuation.resumeWithException(ServiceFailure("Ekki tókst að spila hljóðið."))
                }
            }
        }

    /**
     * Cancelling the saved continuation makes a waiting play throw a cancellation in its caller.
     */
    override fun stop() {
        val suspended = pending
        release()
        suspended?.cancel()
    }

    /**
     * Never resumes the continuation itself; each caller decides how play ends. Once the fields
     * are null, repeated calls do nothing more.
     */
    private fun release() {
        pending = null
        player?.release()
        player = null
        focus?.let(manager::abandonAudioFocusRequest)
        focus = null
    }
}
