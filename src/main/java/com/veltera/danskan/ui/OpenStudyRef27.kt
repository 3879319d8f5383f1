package com.veltera.danskan.ui

import com.veltera.danskan.practice.StudyPage

/**
 * The page is forwarded unchanged; this wrapper keeps no other state.
 */
internal class OpenStudyRef27(private val viewModel: DanskanViewModel) : (StudyPage) -> Unit {
    override fun invoke(page: StudyPage) { viewModel.openStudy(page) }
}
