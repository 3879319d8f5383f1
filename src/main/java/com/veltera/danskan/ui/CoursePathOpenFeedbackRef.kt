/*
 * A no-argument function object that calls the view model's openFeedback.
 */
package com.veltera.danskan.ui

internal class CoursePathOpenFeedbackRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.openFeedback() }
}
