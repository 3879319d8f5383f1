package com.veltera.danskan.audio

/** One take as WAV: [playback] for the learner's ears, [assessment] for the speech service. */
class Recording(val playback: ByteArray, val assessment: ByteArray)
