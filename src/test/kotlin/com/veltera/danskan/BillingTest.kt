/*
 * Drives the billing screen through the UI under Robolectric. It waits for the access state to
 * load, starts a base checkout and checks that a view intent was opened for it. It then refreshes
 * access twice: once with the refresh button and once by delivering a new intent to the activity.
 */
package com.veltera.danskan

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest : AppHarness() {
    /**
     * Counts logged requests whose path ends in the billing access route. Comparing the count
     * before and after a click shows that exactly one new request was made.
     */
    private fun accessCalls() = backend.calls.count { it.path.endsWith("/danskan-billing/access") }

    @Test
    fun checkoutOpensProviderAndReturnRefreshes() {
        signIn()
        compose.onNodeWithText("Kaup og notkun").performClick()
        settle { model.state.value.billing!!.state.value.let { !it.busy && it.access != null } }
        // A course can't be bought without the base subscription.
        compose.onNodeWithText("Kaupa stig 2").assertIsNotEnabled()
        compose.onNodeWithText("Greiða áskrift").performClick()
        settle { !model.state.value.billing!!.state.value.busy }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The checkout route builds this URL from the sku followed by a random suffix, so this
        // prefix shows the sku sent was base.
        assertTrue(opened.dataString!!.startsWith("https://checkout.creem.io/pay/base-"))

        val before = accessCalls()
        compose.onNodeWithText("Endurnýja aðgangsstöðuna").performClick()
        settle { accessCalls() == before + 1 && !model.state.value.billing!!.state.value.busy }
        // Back from checkout, now paid: the activity's new intent refreshes billing.
        paid()
        // The empty intent only triggers the activity's new-intent handling; its content is not
        // read here.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent()) }
        settle { model.state.value.billing!!.state.value.access?.basePaidUntil != null }
        compose.onNodeWithText("Greitt til", substring = true).assertExists()
    }
}
