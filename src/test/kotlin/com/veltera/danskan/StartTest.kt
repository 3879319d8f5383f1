/*
 * Checks start-up from what is stored. With nothing stored the curriculum loads and sign-in is
 * offered. A stored session reopens the course path after a restart. An unreadable session file
 * makes restore fail and offer a retry, and the file is left exactly as written.
 */
package com.veltera.danskan

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppHarness() {
    @Test
    fun nothingStoredShowsSignIn() {
        start()
        assertNotNull(model.state.value.curriculum)
        compose.onNodeWithText("Skrá inn með Google").assertIsEnabled()
    }

    @Test
    fun storedSessionOpensCoursePath() {
        signIn()
        restart()
        assertNotNull(model.state.value.practice)
        compose.onNodeWithText("Námsleiðin").assertExists()
    }

    @Test
    fun unreadableSessionFailsRestoreAndIsKept() {
        // Forty bytes counting up from zero sit where the session is kept, and the app cannot read
        // them as a session.
        val stored = File(app.noBackupFilesDir, "session").apply { writeBytes(ByteArray(40) { it.toByte() }) }
        start()
        compose.onNodeWithText("Gögnunum hefur ekki verið eytt", substring = true).assertExists()
        compose.onNodeWithText("Reyna aftur").performClick()
        // Retrying still fails: the curriculum stays null, the retry button remains and the stored
        // bytes are unchanged.
        settle { !model.state.value.busy }
        assertNull(model.state.value.curriculum)
        compose.onNodeWithText("Reyna aftur").assertExists()
        assertArrayEquals(ByteArray(40) { it.toByte() }, stored.readBytes())
    }
}
