/*
 * A no-argument function object that calls the practice controller's nextQuestion.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.PracticeController

internal class NextQuestionRef(private val controller: PracticeController) : () -> Unit {
    override fun invoke() { controller.nextQuestion() }
}
