/*
 * Passes a study page on to the view model's openStudy, unchanged.
 */
package com.veltera.danskan.ui

import com.veltera.danskan.practice.StudyPage

internal class CoursePathOpenStudyRef(private val viewModel: DanskanViewModel) : (StudyPage) -> Unit {
    override fun invoke(page: StudyPage) { viewModel.openStudy(page) }
}
