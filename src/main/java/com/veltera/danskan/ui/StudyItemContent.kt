/*
 * Renders the saved question at a given lazy-list index as a full-width card, passing the same
 * controller and view state to StudyCardContent for each index.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.veltera.danskan.practice.SavedQuestion
import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyViewState

class StudyItemContent(
    private val items: List<SavedQuestion>,
    private val controller: StudyController,
    private val state: StudyViewState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val q = items[index]

        Card(Modifier.fillMaxWidth()) {
            StudyCardContent(
                question = q,
                controller = controller,
                state = state
            )
        }
    }
}
