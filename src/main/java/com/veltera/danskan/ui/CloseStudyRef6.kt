package com.veltera.danskan.ui

/**
 * Holds only the view model and forwards each invocation unchanged.
 */
private class CloseStudyRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeStudy() }
}
