/*
 * A no-argument function object that calls the view model's signOut.
 */
package com.veltera.danskan.ui

internal class SignOutRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.signOut() }
}
