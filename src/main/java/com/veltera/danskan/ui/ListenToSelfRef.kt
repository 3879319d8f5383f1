/*
 * A no-argument function object that calls the practice controller's listenToSelf.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.PracticeController

internal class ListenToSelfRef(private val controller: PracticeController) : () -> Unit {
    override fun invoke() { controller.listenToSelf() }
}
