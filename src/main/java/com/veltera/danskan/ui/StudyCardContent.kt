package com.veltera.danskan.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.veltera.danskan.practice.SavedQuestion
import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyViewState

@Composable
fun ColumnScope.StudyCardContent(question: SavedQuestion, controller: StudyController, state: StudyViewState) {
    QuestionCardContent(controller, question, state)(this)
}
