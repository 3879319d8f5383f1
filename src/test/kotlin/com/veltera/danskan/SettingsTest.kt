/*
 * Checks through the Compose UI that a voice, a speed and a learner name saved under Stillingar
 * survive a restart and are then used. After the restart it opens the first lesson, expects the
 * name to appear in a line, finds no Hraði text on that screen, and expects the last speech
 * request to the backend to name the chosen voice.
 */
package com.veltera.danskan

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import com.veltera.danskan.network.Voice
import com.veltera.danskan.practice.PracticePhase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppHarness() {
    @Test
    fun voiceSpeedAndNameAreKeptAndUsed() {
        paid()
        signIn()
        compose.onNodeWithText("Stillingar").performClick()
        compose.onNodeWithText("Jeppe").performClick()
        // The slider has no text, so it is found by its SetProgress action and set to 0.8, which
        // is compared after the restart within 0.01.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        // The name is typed with spaces around it, and the wait below expects plain Anna, so it
        // only passes if the name is kept trimmed.
        compose.onNode(hasSetTextAction()).performTextInput("  Anna ")
        compose.onNodeWithText("Vista").performClick()
        // Waits until the saved name has reached the practice progress before closing, so the
        // restart does not come ahead of the save.
        settle { model.state.value.practice!!.state.value.progress.learnerName == "Anna" }
        compose.onNodeWithText("Loka").performClick()

        restart()
        assertEquals(Voice.JEPPE, model.state.value.voice)
        assertEquals(0.8f, model.state.value.speed, 0.01f)
        compose.onNodeWithText("Að kynna sig · 0%").performClick()
        compose.onNodeWithText("Kynning · 0%").performClick()
        // Advances only once kynning-1 is loaded and in the READY phase.
        settle { model.state.value.practice!!.state.value.let { it.lesson.id == "kynning-1" && it.phase == PracticePhase.READY } }
        compose.onNodeWithText("Næsta").performClick()
        settle { model.state.value.practice!!.state.value.progress.lineIndex == 1 }
        compose.onNodeWithText("Jeg hedder Anna.").assertExists()
        compose.onNodeWithText("Hraði", substring = true).assertDoesNotExist()
        // Parses the body of the newest call whose path ends in /rodd; the Jeppe choice must
        // travel as da-DK-JeppeNeural.
        assertEquals("da-DK-JeppeNeural", JSONObject(String(backend.calls.last { it.path.endsWith("/rodd") }.body)).getString("voice"))
    }
}
