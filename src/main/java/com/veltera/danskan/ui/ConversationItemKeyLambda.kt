/*
 * Turns an (index, message) key function into an index-only one by fetching the message first.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.ConversationMessage

class ConversationItemKeyLambda(
    private val key: ((Int, ConversationMessage) -> Any),
    private val items: List<ConversationMessage>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any {
        // An index outside items throws before key runs.
        return (key)(index, (items)[index])
    }
}
