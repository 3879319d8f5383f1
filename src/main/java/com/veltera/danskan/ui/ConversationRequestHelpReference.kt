/*
 * A zero-argument callback that calls requestHelp on the held controller each time it is invoked.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.ConversationController

class ConversationRequestHelpReference(
    private val receiver: ConversationController,
) : () -> Unit {
    override fun invoke() {
        receiver.requestHelp()
    }
}
