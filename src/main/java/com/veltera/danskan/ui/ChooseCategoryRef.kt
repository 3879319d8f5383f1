/*
 * Forwards a chosen category string to the view model's chooseCategory.
 */
package com.veltera.danskan.ui

internal class ChooseCategoryRef(private val viewModel: DanskanViewModel) : (String) -> Unit {
    override fun invoke(category: String) { viewModel.chooseCategory(category) }
}
