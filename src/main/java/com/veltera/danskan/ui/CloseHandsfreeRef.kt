/*
 * A no-argument function object that calls the view model's closeHandsfree.
 */
package com.veltera.danskan.ui

internal class CloseHandsfreeRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeHandsfree() }
}
