/*
 * Forwards a conversation string to the view model's openConversation.
 */
package com.veltera.danskan.ui

internal class OpenConversationRef(private val viewModel: DanskanViewModel) : (String) -> Unit {
    override fun invoke(conversation: String) { viewModel.openConversation(conversation) }
}
