/*
 * Lays out one saved question as a padded column: the question, the answer with « and » removed,
 * an optional glossary button, then each example with its controls. Every button is enabled only
 * while state.ready holds. Click callbacks are remembered, so recomposition reuses them.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltera.danskan.practice.SavedQuestion
import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyViewState

@Suppress("FunctionName")
@Composable
internal fun QuestionCardContent(
    controller: StudyController,
    question: SavedQuestion,
    state: StudyViewState,
): @Composable (ColumnScope) -> Unit = {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(question.question, fontWeight = FontWeight.SemiBold)
        // Only the two guillemet characters are stripped, so «hus» shows as hus and other text is
        // unchanged.
        Text(
            question.answer.text
                .replace("«", "")
                .replace("»", ""),
        )
        // The save button appears only for questions not yet in the glossary.
        if (!question.inGlossary) {
            val bookmarkQuestion = remember(controller, question) {
                BookmarkAction(controller, question)
            }
            TextButton(
                onClick = bookmarkQuestion,
                enabled = state.ready,
            ) {
                Text(Strings.SaveToGlossary)
            }
        }
        question.answer.examples.forEach { example ->
            HorizontalDivider()
            // Keyed only on controller because the text arrives as an argument, so one callback
            // serves every example.
            val listenReference = remember(controller) { ListenReference(controller) }
            DanishText(
                text = example.danish,
                enabled = state.ready,
                onClick = listenReference,
            )
            // Pronunciation is optional; when it is null, no line is drawn.
            example.pronunciation?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            Text(example.icelandic)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Passes this FlowRow's scope into the actions lambda, so its buttons lay out in
                // this row.
                ExampleActions(controller, example, state)(this)
            }
        }
    }
}
