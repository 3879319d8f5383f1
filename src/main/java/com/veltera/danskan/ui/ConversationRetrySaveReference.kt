/*
 * A zero-argument callback that forwards each invocation to the controller's retrySave.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.ConversationController

class ConversationRetrySaveReference(
    private val receiver: ConversationController,
) : () -> Unit {
    override fun invoke() {
        receiver.retrySave()
    }
}
