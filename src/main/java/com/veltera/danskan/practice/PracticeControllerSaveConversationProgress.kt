/*
 * Saves the given progress for this controller's userId through store.
 */
package com.veltera.danskan.practice

internal fun PracticeController.saveConversationProgress(progress: PracticeProgress) {
    store.save(userId, progress)
}
