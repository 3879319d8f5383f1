/*
 * Passes a name string on to the practice controller's saveName.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.PracticeController

internal class SaveNameRef(private val controller: PracticeController) : (String) -> Unit {
    override fun invoke(name: String) { controller.saveName(name) }
}
