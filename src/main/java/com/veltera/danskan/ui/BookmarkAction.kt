/*
 * Wraps a bookmark request for the question's id in a click callback that runs only when invoked.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.SavedQuestion
import com.veltera.danskan.practice.StudyController

@Suppress("FunctionName")
internal fun BookmarkAction(controller: StudyController, question: SavedQuestion): () -> Unit = {
    controller.bookmark(question.id)
}
