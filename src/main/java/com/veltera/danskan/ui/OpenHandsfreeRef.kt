/*
 * A no-argument function object that calls the view model's openHandsfree.
 */
package com.veltera.danskan.ui

internal class OpenHandsfreeRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.openHandsfree() }
}
