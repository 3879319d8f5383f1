/*
 * Returns a null content type for every index, after looking up that index in the message list.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.ConversationMessage

class ConversationItemContentTypeLambda(
    private val items: List<ConversationMessage>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        (items)[index]
        return null
    }
}
