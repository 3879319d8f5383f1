/*
 * Keeps two shared label lambdas, a plain composable and a RowScope one, each built once and
 * returned unchanged by its getter.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A collection of static lambda instances for [FeedbackDialog].
 */
object ComposableSingletonsFeedbackDialog {
    /**
     * Having no RowScope receiver, this lambda fits slots that are not rows, such as a dialog
     * title.
     */
    private val FEEDBACK_TITLE: @Composable () -> Unit = {
        Text("Hvað gerðist?")
    }

    fun getFEEDBACK_TITLE(): @Composable () -> Unit {
        return FEEDBACK_TITLE
    }

    private val FEEDBACK_CANCEL: @Composable RowScope.() -> Unit = {
        Text("Hætta við")
    }

    fun getFEEDBACK_CANCEL(): @Composable RowScope.() -> Unit {
        return FEEDBACK_CANCEL
    }
}
