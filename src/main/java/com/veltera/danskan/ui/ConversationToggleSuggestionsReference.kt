/*
 * A Boolean callback that forwards the given flag unchanged to the controller's toggleSuggestions,
 * once per call.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.ConversationController

class ConversationToggleSuggestionsReference(
    private val receiver: ConversationController,
) : (Boolean) -> Unit {
    override fun invoke(
        enabled: Boolean,
    ) {
        receiver.toggleSuggestions(enabled)
    }
}
