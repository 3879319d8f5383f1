/*
 * A no-argument function object that calls the view model's closeBilling.
 */
package com.veltera.danskan.ui

internal class CloseBillingRef(private val viewModel: DanskanViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeBilling() }
}
