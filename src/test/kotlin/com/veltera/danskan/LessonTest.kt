/*
 * Runs scripted lessons end to end against the fake backend and checks how recordings are judged,
 * retried and saved. The first test walks kynning-1: a too-short recording is refused, and a
 * partly heard one narrows practice to the missed word. Finishing saves a run that the path shows
 * as 50% and that outlives a restart. The second test holds an assessment open on a latch and
 * saves study data meanwhile, then checks that both saves survive.
 */
package com.veltera.danskan

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.veltera.danskan.practice.PracticePhase
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LessonTest : AppHarness() {
    /**
     * Goes through two !! on each read, so it throws whenever no practice is open.
     */
    private val practice get() = model.state.value.practice!!.state.value
    /**
     * Used after every action that starts speech or assessment, so each next step starts from
     * READY.
     */
    private fun idle() = settle { practice.phase == PracticePhase.READY }

    @Test
    fun scriptedLessonIsScoredRetriedAndSaved() {
        paid()
        signIn()
        compose.onNodeWithText("Að kynna sig · 0%").performClick()
        compose.onNodeWithText("Kynning · 0%").performClick()
        settle { practice.lesson.id == "kynning-1" && practice.phase == PracticePhase.READY }
        // Opening the lesson speaks its first line, and tapping the line speaks it again.
        compose.onNodeWithText("Hej! Hvad hedder du?").performClick()
        idle()
        assertEquals(2, backend.calls.count { it.path.endsWith("/rodd") })
        compose.onNodeWithText("Næsta").performClick()
        idle()
        compose.onNodeWithText("Jeg hedder ….").assertExists()
        // A single speech value is too short: the hint about holding the button appears instead of
        // a score.
        record(speech(true))
        idle()
        compose.onNodeWithText("Upptakan var of stutt. Haltu hnappnum inni meðan þú talar.").assertExists()

        // The second word is not heard: it is the one to retry, alone.
        record(speech(true, true, true, true, false, false, false, false))
        idle()
        compose.onNodeWithText("Æfðu orðið: hedder").assertExists()
        record(speech(true, true, true, true))
        idle()
        compose.onNodeWithText("hedder 100").assertExists()
        // The retry's assessment request names its target word in the x-vidmid header.
        assertEquals("hedder", backend.calls.last { it.path.endsWith("/meta") }.headers["x-vidmid"])
        compose.onNodeWithText("Þú").assertIsEnabled().performClick()
        idle()

        // Steps forward, back and forward again before the last recording, so the saved run is
        // built after moving between lines.
        compose.onNodeWithText("Næsta").performClick()
        idle()
        compose.onNodeWithText("Fyrri").performClick()
        idle()
        compose.onNodeWithText("Næsta").performClick()
        idle()
        compose.onNodeWithText("Næsta").performClick()
        idle()
        record(speech(true, true, true, true, true, true))
        idle()
        compose.onNodeWithText("Vista og fara til baka").performClick()
        // One finished run shows as 50%. This matches RulesTest, where one completion of one
        // exercise out of two gives 25%.
        settle { model.state.value.practice!!.state.value.progress.runs["kynning-1"]?.finished == true }
        compose.onNodeWithText("Kynning · 50%").assertExists()
        restart()
        compose.onNodeWithText("Kynning · 50%").assertExists()
        assertTrue(practice.progress.completions["kynning-1"] == 1)
    }

    @Test
    fun studySaveDuringAssessmentIsKept() {
        paid()
        signIn()
        compose.onNodeWithText("Að kynna sig · 0%").performClick()
        compose.onNodeWithText("Kynning · 0%").performClick()
        idle()
        compose.onNodeWithText("Næsta").performClick()
        idle()
        val held = CountDownLatch(1)
        backend.beforeAssessment = { held.await() }
        record(speech(true, true, true, true))
        val controller = model.state.value.practice!!
        // Queues "Tak." with second argument "Takk." at time 0, built from the progress as it
        // stood before the assessment returned.
        runBlocking { controller.saveStudy(practice.progress.study.queue("Tak.", "Takk.", 0)) }
        held.countDown()
        idle()
        restart()
        assertTrue(practice.progress.study.reviews.any { it.text == "Tak." })
        assertEquals(true, practice.progress.runs["kynning-1"]?.results?.get(1))
    }
}
