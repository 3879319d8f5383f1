/*
 * A text callback that passes each received string unchanged to the held controller's listen
 * method.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.ConversationController

class ConversationSuggestionListenReference(
    private val receiver: ConversationController,
) : (String) -> Unit {
    override fun invoke(
        text: String,
    ) {
        receiver.listen(text)
    }
}
