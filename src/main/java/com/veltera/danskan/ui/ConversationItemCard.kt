/*
 * Renders one conversation entry by taking the message at the index and choosing its translation.
 * It then passes the message, the voice's display name and the ready flag to MessageCard.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.veltera.danskan.practice.ConversationController
import com.veltera.danskan.practice.ConversationMessage
import com.veltera.danskan.practice.ConversationViewState

@Composable
internal fun LazyItemScope.conversationItemCard(
    index: Int,
    items: List<ConversationMessage>,
    state: ConversationViewState,
    ready: Boolean,
    controller: ConversationController,
) {
    // The index must lie within items, or this lookup throws.
    val message = items[index]
    // The first message shows the lesson's opening translation, later ones their reply's.
    val translation =
        if (index == 0) {
            state.lesson.openingTranslation
        } else {
            message.reply?.translation
        }
    val voice = state.voice
    MessageCard(
        message = message,
        voiceName = voice.displayName,
        translation = translation,
        ready = ready,
        onListen = remember(controller) { controller::listen },
    )
}
