/*
 * Passes a voice and a float value from settings to the view model's configure.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.network.Voice

internal class SettingsConfigureVoiceRef(private val viewModel: DanskanViewModel) : (Voice, Float) -> Unit {
    override fun invoke(voice: Voice, value: Float) { viewModel.configure(voice, value) }
}
