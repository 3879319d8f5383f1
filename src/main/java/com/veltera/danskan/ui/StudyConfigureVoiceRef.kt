/*
 * Passes a voice and a float value from study to the view model's configure.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.network.Voice

internal class StudyConfigureVoiceRef(private val viewModel: DanskanViewModel) : (Voice, Float) -> Unit {
    override fun invoke(voice: Voice, value: Float) { viewModel.configure(voice, value) }
}
