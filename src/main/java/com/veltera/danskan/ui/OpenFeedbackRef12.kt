package com.veltera.danskan.ui

/**
 * Takes no arguments and keeps no state beyond the view model.
 */
internal class OpenFeedbackRef12(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.openFeedback() }
}
