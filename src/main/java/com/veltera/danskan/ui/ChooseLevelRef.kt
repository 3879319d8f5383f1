/*
 * Forwards a chosen level number to the view model's chooseLevel.
 */
package com.veltera.danskan.ui

internal class ChooseLevelRef(private val viewModel: DanskanViewModel) : (Int) -> Unit {
    override fun invoke(level: Int) { viewModel.chooseLevel(level) }
}
