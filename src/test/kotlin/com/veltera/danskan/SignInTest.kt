package com.veltera.danskan

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppHarness() {
    @Test
    fun signInReachesCoursePath() {
        start()
        compose.onNodeWithText("Skrá inn með Google").performClick()
        settle { model.state.value.practice != null || model.state.value.error != null }
        assertNotNull(model.state.value.practice)
        compose.onNodeWithText("Námsleiðin").assertExists()
    }
}
