/*
 * A no-argument function object that calls the view model's restore.
 */
package com.veltera.danskan.ui

internal class RestoreRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.restore() }
}
