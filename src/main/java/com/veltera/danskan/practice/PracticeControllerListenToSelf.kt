/*
 * Plays a Recording's playback bytes through play at the current generation, with no finish
 * callback.
 */
package com.veltera.danskan.practice

import com.veltera.danskan.audio.Recording

internal suspend fun PracticeController.listenToSelf(audio: Recording) {
    play({ audio.playback }, generation, onFinished = {})
}
