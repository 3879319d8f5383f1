/*
 * Passes a voice and float value from the conversation screen to the view model's configure.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.network.Voice

internal class ConversationConfigureVoiceRef(private val viewModel: DanskanViewModel) : (Voice, Float) -> Unit {
    override fun invoke(voice: Voice, value: Float) { viewModel.configure(voice, value) }
}
