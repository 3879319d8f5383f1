/*
 * Passes a study page from the study screen to the view model's openStudy.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.StudyPage

internal class StudyScreenOpenStudyRef(private val viewModel: DanskanViewModel) : (StudyPage) -> Unit {
    override fun invoke(page: StudyPage) { viewModel.openStudy(page) }
}
