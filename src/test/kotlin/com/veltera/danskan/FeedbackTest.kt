/*
 * Walks the problem-report flow from an open lesson. A report opened before any recording states
 * that none comes with it, and it can be cancelled. One opened after a recording can attach it.
 * The sent report is read back from the fake backend, so the test checks both the typed text and
 * the number of attachments in the payload.
 */
package com.veltera.danskan

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.veltera.danskan.practice.PracticePhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackTest : AppHarness() {
    @Test
    fun reportFromLessonWithRecordingIsSent() {
        paid()
        signIn()
        compose.onNodeWithText("Byrja í Grunninum").performClick()
        // The report button is used only once the foundation lesson has reached READY.
        settle { model.state.value.practice!!.state.value.phase == PracticePhase.READY }
        compose.onNodeWithText("Tilkynna vandamál").performClick()
        compose.onNodeWithText("Engin upptaka fylgir.").assertExists()
        compose.onNodeWithText("Hætta við").performClick()
        settle { model.state.value.feedback == null }
        record(speech(true, true, true, true, true, true))
        // Waits for READY and for a kept recording together, so the report dialog opened next sees
        // the recording.
        settle { model.state.value.practice!!.state.value.let { it.phase == PracticePhase.READY && it.hasRecording } }
        compose.onNodeWithText("Tilkynna vandamál").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Orðið heyrðist ekki rétt.")
        // The dialog's only toggleable node is the choice to include the recording. Turning it on
        // is what makes the second attachment.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Senda tilkynningu").performClick()
        settle { model.state.value.feedback!!.state.value.sent }
        compose.onNodeWithText("Tilkynningin hefur verið send til okkar.").assertExists()
        val report = backend.reports.single()
        assertTrue(report.getString("texti").contains("Orðið heyrðist ekki rétt."))
        // payload() gives one attachment without audio and two with it, so 2 confirms that the
        // recording went along.
        assertEquals(2, report.getJSONArray("vidhengi").length())
        compose.onNodeWithText("Loka").performClick()
        settle { model.state.value.feedback == null }
    }
}
