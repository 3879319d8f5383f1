/*
 * A no-argument function object that calls the view model's closeStudy.
 */
package com.veltera.danskan.ui

internal class CloseStudyRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeStudy() }
}
