/*
 * Returns a callback that hands the whole example to the controller's queue call when invoked.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyExample

@Suppress("FunctionName")
internal fun QueueExampleAction(controller: StudyController, example: StudyExample): () -> Unit = {
    controller.queue(example)
}
