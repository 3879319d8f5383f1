package com.veltera.danskan.ui

/**
 * Holds only the view model; each invocation forwards exactly one call.
 */
private class SignOutRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.signOut() }
}
