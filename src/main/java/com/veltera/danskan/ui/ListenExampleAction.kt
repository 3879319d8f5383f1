/*
 * Returns a callback that, when invoked, passes the example's Danish text to the controller's
 * listen call.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyExample

@Suppress("FunctionName")
internal fun ListenExampleAction(controller: StudyController, example: StudyExample): () -> Unit = {
    controller.listen(example.danish)
}
