/*
 * Drives the Google sign-in button against the credential and backend stubs. A success stores a
 * session file and makes exactly one id_token exchange. A dismissal leaves no error and no
 * practice, and a refusal shows a message. Signing out from settings holds across a restart even
 * with the backend closed.
 */
package com.veltera.danskan

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GoogleSignInStub

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppHarness() {
    @Test
    fun signInStoresSessionAndOpensCoursePath() {
        start()
        compose.onNodeWithText("Skrá inn með Google").performClick()
        settle { model.state.value.practice != null }
        compose.onNodeWithText("Námsleiðin").assertExists()
        // The session is expected under noBackupFilesDir, which Android leaves out of automatic
        // backups.
        assertTrue(File(app.noBackupFilesDir, "session").exists())
        // Exactly one id_token grant among the recorded calls shows the token was exchanged once.
        assertEquals(1, backend.calls.count { it.query == "grant_type=id_token" })
    }

    @Test
    fun dismissedSignInShowsNoError() {
        // The stub answers a dismissal with a cancellation, which must end sign-in with no error
        // shown.
        GoogleSignInStub.dismiss = true
        start()
        compose.onNodeWithText("Skrá inn með Google").performClick()
        settle { !model.state.value.signingIn }
        assertNull(model.state.value.error)
        assertNull(model.state.value.practice)
    }

    @Test
    fun refusedSignInShowsMessage() {
        // With no account the stub answers NoCredentialException, which must surface as the retry
        // message.
        GoogleSignInStub.account = null
        start()
        compose.onNodeWithText("Skrá inn með Google").performClick()
        settle { !model.state.value.signingIn }
        compose.onNodeWithText("Innskráning tókst ekki. Reyndu aftur.").assertExists()
    }

    @Test
    fun signOutFromSettingsLastsAcrossRestart() {
        signIn()
        // With the backend out of reach the device still signs out.
        backend.close()
        compose.onNodeWithText("Stillingar").performClick()
        compose.onNodeWithText("Skrá út").performClick()
        // Sign-out has finished only when practice is gone and sign-in is idle again.
        settle { model.state.value.practice == null && !model.state.value.signingIn }
        compose.onNodeWithText("Skrá inn með Google").assertExists()
        assertNull(model.state.value.error)
        restart()
        compose.onNodeWithText("Skrá inn með Google").assertExists()
    }
}
