/*
 * Exercises asking, the notebook and the review queue through the UI, with the backend stub as
 * teacher and recogniser. The first test dictates a question, sends it, bookmarks the answer,
 * searches the notebook and queues the example for review, then checks that an empty typed
 * question cannot be sent. The second test seeds a due review into the progress store before start
 * and grades a spoken attempt. It then blocks the store so that a save fails, and checks that the
 * retry writes the question.
 */
package com.veltera.danskan

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.veltera.danskan.practice.PracticeProgress
import com.veltera.danskan.practice.ProgressStore
import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyData
import com.veltera.danskan.practice.StudyPhase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyTest : AppHarness() {
    /**
     * Throws while no study screen is open, so it is only read after waiting for study to be
     * non-null.
     */
    private val study: StudyController get() = model.state.value.study!!
    /**
     * Waits until the study phase is back at READY, which the tests expect after each recording,
     * send or save.
     */
    private fun idle() = settle { study.state.value.phase == StudyPhase.READY }
    /**
     * Matches a field by its label text together with a set-text action, so a button that carries
     * the same words is never picked.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun openAsk() {
        compose.onNodeWithText("Spurðu").performClick()
        settle { model.state.value.study != null }
    }

    @Test
    fun askBookmarkFindAndQueue() {
        paid()
        signIn()
        openAsk()
        // Dictated: what is heard becomes the question.
        backend.transcript = "Hvað merkir hyggelig?"
        microphone(speech(true, true, true, true))
        compose.onNodeWithText("Spyrja upphátt").performClick()
        compose.onNodeWithText("Stöðva upptöku").performClick()
        idle()
        assertEquals("Hvað merkir hyggelig?", study.state.value.draft)
        compose.onNodeWithText("Senda").performClick()
        idle()
        // The stub teacher builds its example from the question's last word with its punctuation
        // trimmed: hyggelig? becomes hyggelig, hence this text.
        compose.onNodeWithText("Hvad betyder hyggelig?").assertExists()

        compose.onNodeWithText("Í glósubók").performClick()
        idle()
        compose.onNodeWithText("Glósubók").performClick()
        compose.onNodeWithText("Glósubókin mín").assertExists()
        field("Leita (orð eða þýðing)").performTextInput("hyggelig")
        // Searching hyggelig finds the bookmarked entry, which is shown by its question.
        compose.onNodeWithText("Hvað merkir hyggelig?").assertExists()
        field("Leita (orð eða þýðing)").performTextReplacement("smørrebrød")
        // A word with no entry gives the not-found message quoting it, and the search is then
        // cleared before moving on.
        compose.onNodeWithText("Ekkert fannst um „smørrebrød“.").assertExists()
        field("Leita (orð eða þýðing)").performTextReplacement("")

        compose.onNodeWithText("Æfa seinna").performClick()
        idle()
        compose.onNodeWithText("Í endurtekningu ✓").assertExists()
        // The queued review is kept in the practice progress under the teacher's example text.
        assertTrue(model.state.value.practice!!.state.value.progress.study.reviews.any { it.text == "Hvad betyder hyggelig?" })

        // Typed: an empty question can't be sent.
        compose.onNodeWithText("Spurðu").performClick()
        compose.onNodeWithText("Senda").assertIsNotEnabled()
        field("Spurðu um orð, þýðingu eða framburð").performTextInput("Hvernig segi ég takk?")
        compose.onNodeWithText("Senda").performClick()
        idle()
        // The typed question's last word, takk?, is trimmed to takk for the stub's example.
        compose.onNodeWithText("Hvad betyder takk?").assertExists()
    }

    @Test
    fun dueReviewIsSpokenAndFailedSaveRetried() {
        paid()
        signIn()
        // The user id is read before the activity is closed, so progress can be written for this
        // learner while the app is stopped.
        val learner = model.auth!!.session!!.userId
        scenario.close()
        val store = ProgressStore(File(app.noBackupFilesDir, "practice"))
        // Queues one review with an offset of minus one day, which the next steps expect to be due
        // at start.
        store.save(learner, PracticeProgress(study = StudyData().queue("Tak.", "Takk.", -ReviewDay)))
        start()
        compose.onNodeWithText("Endurtekning").performClick()
        settle { model.state.value.study != null }
        // Showing 1 af 1 confirms that exactly one review is due.
        compose.onNodeWithText("1 af 1").assertExists()
        microphone(speech(true, true, true, true))
        compose.onNodeWithText("Byrja upptöku").performClick()
        compose.onNodeWithText("Stöðva upptöku").performClick()
        idle()
        compose.onNodeWithText("Flott! Þetta kemur aftur síðar.").assertExists()
        // A passed attempt must move the stored review to step 1.
        assertEquals(1, store.load(learner).study.reviews.single().step)

        // A save that fails waits to be retried.
        compose.onNodeWithText("Spurðu").performClick()
        field("Spurðu um orð, þýðingu eða framburð").performTextInput("Hvað þýðir tak?")
        // Replaces the practice directory with an empty plain file of the same name, so the store
        // cannot write there and the send's save fails.
        val blocked = File(app.noBackupFilesDir, "practice").apply { deleteRecursively(); writeText("") }
        compose.onNodeWithText("Senda").performClick()
        idle()
        compose.onNodeWithText("Ekki tókst að vista. Svarið bíður hér; reyndu vistun aftur.").assertExists()
        // Removes the blocking file before retrying, and the retry must then store the one
        // question.
        blocked.delete()
        compose.onNodeWithText("Reyna að vista svarið aftur").performClick()
        idle()
        assertEquals(1, store.load(learner).study.questions.size)
    }

    private companion object {
        /**
         * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val ReviewDay = 24L * 60 * 60 * 1000
    }
}
