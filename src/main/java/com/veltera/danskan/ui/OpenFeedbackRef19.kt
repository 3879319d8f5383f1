package com.veltera.danskan.ui

/**
 * Stateless apart from the held view model; every invocation forwards once.
 */
internal class OpenFeedbackRef19(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.openFeedback() }
}
