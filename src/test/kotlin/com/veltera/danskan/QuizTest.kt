/*
 * Drives quizzes through the screen, choosing answers by reading the QuizRun in state. answer()
 * picks the right option or the first wrong one. For a listening item not yet heard, it taps the
 * listen button first. The first test checks the 70% pass line on a six-item quiz, and that only a
 * passed run raises the path's percentage. The second checks that a listening item ignores a
 * choice made before hearing and allows a second try after a wrong one.
 */
package com.veltera.danskan

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.veltera.danskan.practice.PracticePhase
import com.veltera.danskan.practice.QuizRun
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizTest : AppHarness() {
    private val practice get() = model.state.value.practice!!.state.value
    private val quiz: QuizRun get() = practice.quiz!!
    private fun idle() = settle { practice.phase == PracticePhase.READY }

    private fun open(title: String) {
        compose.onNodeWithText(title).performClick()
        // Waits for a fresh run at item 0, so a finished run from the previous attempt is not
        // mistaken for the new one.
        settle { practice.quiz != null && !quiz.finished && quiz.index == 0 && practice.phase == PracticePhase.READY }
    }

    private fun answer(right: Boolean) {
        if (quiz.item.listening && !quiz.heard) {
            compose.onNodeWithText("Hlusta").performClick()
            settle { quiz.heard }
        }
        // Any option other than the answer is wrong; the first such option is taken.
        val option = if (right) quiz.item.answer else quiz.item.options.first { it != quiz.item.answer }
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun quizPassesAtSeventyPercent() {
        paid()
        signIn()
        // Four of six right is 67%: not passed.
        open("Fyrstu orðin · 0%")
        repeat(6) { answer(right = it >= 2); compose.onNodeWithText("Næsta").performClick() }
        compose.onNodeWithText("Til að standast þarf 70%.").assertExists()
        compose.onNodeWithText("Vista og fara til baka").performClick()
        idle()
        compose.onNodeWithText("Fyrstu orðin · 0%").assertExists()
        // Five of six is 83%: passed, and the course path counts it.
        open("Fyrstu orðin · 0%")
        repeat(6) { answer(right = it >= 1); compose.onNodeWithText("Næsta").performClick() }
        compose.onNodeWithText("Staðið!").assertExists()
        compose.onNodeWithText("Vista og fara til baka").performClick()
        idle()
        // Only the passed attempt counts: the failed run above left the path at 0%.
        compose.onNodeWithText("Fyrstu orðin · 50%").assertExists()
    }

    @Test
    fun listeningQuizNeedsListeningAndAllowsSecondTry() {
        paid()
        signIn()
        compose.onNodeWithText("Að kynna sig · 0%").performClick()
        open("Á kaffihúsinu · 0%")
        // A choice made before listening is ignored, leaving nothing revealed or selected.
        compose.onNodeWithText(quiz.item.answer).performClick()
        settle { !quiz.revealed && quiz.selected == null }
        answer(right = false)
        compose.onNodeWithText("Ekki rétt. Hlustaðu aftur og reyndu aftur.").assertExists()
        answer(right = true)
        compose.onNodeWithText("${quiz.item.answer} ✓").assertExists()
        compose.onNodeWithText("Næsta").performClick()
        answer(right = true)
        compose.onNodeWithText("Næsta").performClick()
        // The result appears after two items. 50% fits only if the answer right on the second try
        // earned no point.
        compose.onNodeWithText("Niðurstaða: 50%").assertExists()
    }
}
