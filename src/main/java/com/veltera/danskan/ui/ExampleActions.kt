/*
 * Builds one example's listen and queue buttons as a lambda the caller must invoke with its
 * FlowRowScope. Both buttons stay disabled until state.ready is true. The queue button is also
 * disabled once any review already holds the example.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyExample
import com.veltera.danskan.practice.StudyViewState

@Suppress("FunctionName")
@Composable
internal fun ExampleActions(
    controller: StudyController,
    example: StudyExample,
    state: StudyViewState,
): @Composable (FlowRowScope) -> Unit = {
    val listenExample = remember(controller, example) {
        // Keyed on controller and example, so recomposition reuses the callback until either
        // changes.
        ListenExampleAction(controller, example)
    }
    TextButton(
        onClick = listenExample,
        enabled = state.ready,
    ) {
        Text(Strings.Listen)
    }
    // An example counts as queued once a review holds its trimmed Danish text.
    val queued = state.data.reviews.any { it.text == example.danish.trim() }
    val queueExample = remember(controller, example) {
        // The callback ignores the queued state, so the button's enabled flag alone stops repeat
        // queuing.
        QueueExampleAction(controller, example)
    }
    TextButton(
        onClick = queueExample,
        enabled = state.ready && !queued,
    ) {
        // Invokes the label lambda with the button's RowScope, so the text follows the queued
        // flag.
        QueuedLabel(queued)(this)
    }
}
