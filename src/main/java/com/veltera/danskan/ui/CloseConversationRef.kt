/*
 * A no-argument function object that calls the view model's closeConversation.
 */
package com.veltera.danskan.ui

internal class CloseConversationRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeConversation() }
}
