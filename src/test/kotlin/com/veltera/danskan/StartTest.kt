package com.veltera.danskan

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppHarness() {
    @Test
    fun nothingStoredShowsSignIn() {
        start()
        assertTrue(model.state.value.loaded)
        compose.onNodeWithText("Skrá inn með Google").assertIsEnabled()
    }
}
