/*
 * Adapts the controller's listen call to a callback that receives the Danish text at click time.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.StudyController

@Suppress("FunctionName")
internal fun ListenReference(controller: StudyController): (String) -> Unit = { danish ->
    controller.listen(danish)
}
