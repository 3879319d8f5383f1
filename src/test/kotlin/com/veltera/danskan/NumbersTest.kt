/*
 * Checks that a numbers lesson judges the backend's transcript against the number the current line
 * asks for. Before each recording the transcript is set to the curriculum's words for a number.
 * The first recording gets the asked number and must show as right; the second gets a different
 * number and must show as wrong.
 */
package com.veltera.danskan

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.veltera.danskan.practice.PracticePhase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NumbersTest : AppHarness() {
    private val practice get() = model.state.value.practice!!.state.value
    private fun idle() = settle { practice.phase == PracticePhase.READY }
    /**
     * Words come from the parsed curriculum in state, so the test follows whatever number words
     * are shipped.
     */
    private fun word(number: Int) = model.state.value.curriculum!!.numbers.text(number)

    @Test
    fun heardNumberIsJudged() {
        paid()
        signIn()
        compose.onNodeWithText("Tölur 1–20 · 0%").performClick()
        settle { practice.lesson.id == "tolur-1" && practice.phase == PracticePhase.READY }
        val first = practice.line.number!!
        backend.transcript = word(first)
        record(speech(true, true, true, true))
        idle()
        compose.onNodeWithText("Heyrðist: ${word(first)} · Rétt").assertExists()

        compose.onNodeWithText("Næsta").performClick()
        idle()
        // n % 20 + 1 always differs from n within 1..20, e.g. 20 gives 1 and 7 gives 8. The
        // trailing period stays in the shown transcript.
        backend.transcript = "${word(practice.line.number!! % 20 + 1)}."
        record(speech(true, true, true, true))
        idle()
        compose.onNodeWithText("Heyrðist: ${backend.transcript} · Rangt").assertExists()
    }
}
