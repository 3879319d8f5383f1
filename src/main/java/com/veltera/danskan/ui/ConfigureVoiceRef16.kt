/*
 * Passes a voice and a float value on to the view model's configure.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.network.Voice

internal class ConfigureVoiceRef16(private val viewModel: DanskanViewModel) : (Voice, Float) -> Unit {
    override fun invoke(voice: Voice, value: Float) { viewModel.configure(voice, value) }
}
