/*
 * A no-argument function object that calls the practice controller's listenToQuestion.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.PracticeController

internal class ListenToQuestionRef(private val controller: PracticeController) : () -> Unit {
    override fun invoke() { controller.listenToQuestion() }
}
