/*
 * Plays a free-form conversation through the UI. It checks the opener by reading the body of the
 * last speech-synthesis request, then records one turn and checks that the recognized text, its
 * echo and its translation are shown. One test uses the reply's help and suggestion controls and
 * finishes into saved progress. The other test makes saving fail, checks the retry path and then
 * lets the retry succeed.
 */
package com.veltera.danskan

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.veltera.danskan.practice.ConversationController
import com.veltera.danskan.practice.ConversationPhase
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationTest : AppHarness() {
    private val conversation: ConversationController get() = model.state.value.conversation!!
    /**
     * Every step that talks to the backend is followed by this wait, so the assertions see a
     * finished turn rather than one still in flight.
     */
    private fun idle() = settle { conversation.state.value.phase == ConversationPhase.READY }

    private fun openAndTalk() {
        paid()
        signIn()
        compose.onNodeWithText("Að kynna sig · 0%").performClick()
        compose.onNodeWithText("Frjálst").performClick()
        settle { model.state.value.conversation != null }
        idle()
        assertEquals("Hej! Hvad hedder du?", JSONObject(String(backend.calls.last { it.path.endsWith("/rodd") }.body)).getString("texti"))
        compose.onNodeWithText("Ljúka samtali").assertIsNotEnabled()
        // Recognition returns this text only for audio that is not silent, and the reply echoes it
        // back. That is why the reply and translation checked below contain it.
        backend.transcript = "Jeg hedder Anna"
        record(speech(true, true, true, true, true, true))
        idle()
        compose.onNodeWithText("Jeg hedder Anna").assertExists()
        compose.onNodeWithText("Du sagde: Jeg hedder Anna. Fortæl mig mere.").assertExists()
        compose.onNodeWithText("Þú sagðir: Jeg hedder Anna. Segðu mér meira.").assertExists()
    }

    @Test
    fun recordedTurnIsAnsweredAndFinishedIntoProgress() {
        openAndTalk()
        // The reply's suggestions, help and the switch for them.
        compose.onNodeWithText("Kan du sige det igen?").assertExists()
        compose.onNodeWithText("Ég þarf hjálp").performClick()
        assertTrue(conversation.state.value.support.requestedThisTurn)
        compose.onNode(isToggleable()).performClick()
        assertTrue(conversation.state.value.support.suggestionsEnabled)
        // The last listen button belongs to the suggestion, so the speech request checked next
        // carries the suggestion's text.
        compose.onAllNodesWithText("Hlustaðu").onLast().performClick()
        idle()
        assertEquals("Kan du sige det igen?", JSONObject(String(backend.calls.last { it.path.endsWith("/rodd") }.body)).getString("texti"))

        compose.onNodeWithText("Ljúka samtali").performClick()
        settle { conversation.state.value.saved }
        compose.onNodeWithText("Samtalið er vistað í framvindunni.").assertExists()
        assertEquals(1, model.state.value.practice!!.state.value.progress.conversations.size)
    }

    @Test
    fun failedSaveOffersRetry() {
        openAndTalk()
        // Replacing the practice store path with an empty file makes the save fail. Deleting that
        // file later lets the retry write successfully.
        val store = File(app.noBackupFilesDir, "practice").apply { deleteRecursively(); writeText("") }
        compose.onNodeWithText("Ljúka samtali").performClick()
        idle()
        compose.onNodeWithText("Ekki tókst að vista samantektina. Reyndu aftur.").assertExists()
        compose.onNodeWithText("Til baka").performClick()
        compose.onNodeWithText("Vistun tókst ekki").assertExists()
        store.delete()
        // Takes the last node with the retry label, in case more than one node shows it.
        compose.onAllNodesWithText("Reyna vistun aftur").onLast().performClick()
        settle { conversation.state.value.saved }
        assertEquals(1, model.state.value.practice!!.state.value.progress.conversations.size)
        compose.onNodeWithText("Til baka").performClick()
        compose.onNodeWithText("Námsleiðin").assertExists()
    }
}
