package com.veltera.danskan.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** 16 kHz mono PCM16 WAV with a 44-byte header, so 60 s of audio is 1,920,044 bytes. */
object Wav {
    private const val RATE = 16_000

    /** Scales the take so its loudest sample reaches 90% of full scale; silence stays as it is. */
    fun normalize(samples: ShortArray): ShortArray {
        val peak = samples.maxOfOrNull { abs(it.toInt()) } ?: 0
        if (peak == 0) return samples.copyOf()
        val gain = Short.MAX_VALUE * 0.9 / peak
        return ShortArray(samples.size) { (samples[it] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort() }
    }

    fun encode(samples: ShortArray): ByteArray {
        val data = samples.size * 2
        val buffer = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
            .putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(data)
        samples.forEach { buffer.putShort(it) }
        return buffer.array()
    }

    /** The raw take, unscaled, as the assessment hears it. */
    fun assessmentAudio(samples: ShortArray): ByteArray = encode(samples)
}
