package com.veltera.danskan.ui

/**
 * No arguments; the view model decides what closing billing means.
 */
private class CloseBillingRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeBilling() }
}
