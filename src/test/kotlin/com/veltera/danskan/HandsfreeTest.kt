/*
 * Tests hands-free practice, which runs inside a started service. open() reaches it from the
 * course path. Robolectric only records a started service, so open() builds and starts the
 * recorded HandsfreeService by hand. The scripted microphone decides each run and must be set
 * before open(). Speech then silence lets one line be assessed, saved and stopped. An empty
 * microphone leaves practice running so the notification action or the screen button can stop it.
 */
package com.veltera.danskan

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.veltera.danskan.audio.HandsfreeService
import com.veltera.danskan.practice.HandsfreeController
import com.veltera.danskan.practice.HandsfreePhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandsfreeTest : AppHarness() {
    /**
     * Read afresh on each use, because the controller is in state only once hands-free is open;
     * earlier, the !! throws.
     */
    private val handsfree: HandsfreeController get() = model.state.value.handsfree!!

    /** Opens hands-free from the course path and runs the service Android would start. */
    private fun open(): HandsfreeService {
        paid()
        signIn()
        compose.onNodeWithText("Hlusta og endurtaka").performClick()
        val started: Intent = shadowOf(app).nextStartedService
        // startCommand(0, 1) passes flags 0 and start id 1. The notification test later runs a
        // second command with id 2.
        return Robolectric.buildService(HandsfreeService::class.java, started).create().startCommand(0, 1).get()
    }

    @Test
    fun listensAssessesSavesAndStopsAfterTwoSilences() {
        // Four seconds of speech, then silence from there on.
        microphone(speech(*BooleanArray(40) { true }), thenSilence = true)
        open()
        compose.onNodeWithText("Handfrjálst").assertExists()
        settle { handsfree.state.value.phase == HandsfreePhase.STOPPED }
        compose.onNodeWithText("Handfrjálsri æfingu er hætt.").assertExists()
        compose.onNodeWithText("Umferð 1 af 2").assertExists()
        val progress = model.state.value.practice!!.state.value.progress
        // The record key joins the exercise id, line index 0 and the line's Danish with |. One
        // attempt means that line was assessed and saved once.
        assertEquals(1, progress.records["bjorgun|0|Jeg taler kun lidt dansk."]?.attempts)
        assertTrue(backend.calls.any { it.path.endsWith("/meta") })
        compose.onNodeWithText("Loka").performClick()
        compose.onNodeWithText("Námsleiðin").assertExists()
    }

    @Test
    fun notificationStopsPractice() {
        microphone(ShortArray(0), thenSilence = true)
        val service = open()
        // The foreground notification carries exactly one action. Sending its PendingIntent starts
        // the service again with a new intent.
        val stop = shadowOf(service).lastForegroundNotification.actions.single()
        stop.actionIntent.send()
        // Robolectric only records that intent, so its command is run by hand with start id 2
        // before waiting for STOPPED.
        Robolectric.buildService(HandsfreeService::class.java, shadowOf(app).nextStartedService).startCommand(0, 2)
        settle { handsfree.state.value.phase == HandsfreePhase.STOPPED }
        compose.onNodeWithText("Æfingin er stöðvuð").assertExists()
    }

    @Test
    fun screenStopsPractice() {
        microphone(ShortArray(0), thenSilence = true)
        open()
        compose.onNodeWithText("Stöðva handfrjálst").performClick()
        settle { handsfree.state.value.phase == HandsfreePhase.STOPPED }
        compose.onNodeWithText("Æfingin er stöðvuð").assertExists()
    }
}
