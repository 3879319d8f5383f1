/*
 * The same forwarding as a text callback: each call passes its text to the controller's listen.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.ConversationController

class ConversationListenReferenceC(
    private val receiver: ConversationController,
) : (String) -> Unit {
    override fun invoke(
        text: String,
    ) {
        receiver.listen(text)
    }
}
