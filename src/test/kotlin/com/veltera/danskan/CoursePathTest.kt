/*
 * Drives the course path through the shared harness and checks two things. The first is what the
 * path keeps: a chosen level and category must still be there after a restart. The second is what
 * it gates: a lesson outside the learner's access opens billing with a message that names why.
 * Each test signs in first. Tests that need an active base subscription call paid() before
 * signIn().
 */
package com.veltera.danskan

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoursePathTest : AppHarness() {
    @Test
    fun levelAndCategoryAreKeptAcrossRestart() {
        signIn()
        compose.onNodeWithText("Að kynna sig", substring = true).performClick()
        compose.onNodeWithText("Kynning · 0%").assertExists()
        compose.onNodeWithText("Stig 2", substring = true).performClick()
        compose.onNodeWithText("Í bænum · 0%").assertExists()
        // The assertions below run after restart(). They pass only if the level and category set
        // by the clicks above outlived it. A third category title is then expected on screen.
        restart()
        assertEquals(2, model.state.value.level)
        assertEquals("dagleg", model.state.value.category)
        compose.onNodeWithText("Í búðinni · 0%").assertExists()
    }

    @Test
    fun lockedLevelOpensBillingNamingIt() {
        paid()
        signIn()
        compose.onNodeWithText("Stig 2 · læst").performClick()
        compose.onNodeWithText("Í búðinni · 0%").performClick()
        // paid() made the base subscription active. So billing opens here because of the locked
        // level itself, not because the subscription is missing.
        settle { model.state.value.showBilling }
        compose.onNodeWithText("Stig 2 er sérstakt viðbótarnámskeið.").assertExists()
        compose.onNodeWithText("Til baka").performClick()
        compose.onNodeWithText("Námsleiðin").assertExists()
    }

    @Test
    fun unpaidLessonOpensBilling() {
        signIn()
        compose.onNodeWithText("Byrja í Grunninum").performClick()
        // Without paid(), even the first foundation lesson is refused. Billing opens with the
        // subscription message.
        settle { model.state.value.showBilling }
        compose.onNodeWithText("Þú þarft virka grunnáskrift til að nota talæfingarnar.").assertExists()
    }
}
