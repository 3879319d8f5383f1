/*
 * A no-argument function object that calls the view model's closeFeedback.
 */
package com.veltera.danskan.ui

internal class CloseFeedbackRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeFeedback() }
}
