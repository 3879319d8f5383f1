package com.veltera.danskan.ui

/**
 * No arguments; each invocation forwards once to the view model.
 */
private class CloseConversationRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeConversation() }
}
