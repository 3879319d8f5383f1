/*
 * Holds four fixed button labels, each a composable lambda with a RowScope receiver that draws a
 * single Text, and hands each out through a getter. Each lambda is built once when the object
 * initializes, so every getter call returns the same instance.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A collection of static lambda instances for [BillingScreen].
 */
object ComposableSingletonsBillingScreen {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, whose content runs
     * inside a Row.
     */
    private val BILLING_BACK: @Composable RowScope.() -> Unit = {
        Text("← Námsleiðin")
    }

    fun getBILLING_BACK(): @Composable RowScope.() -> Unit {
        return BILLING_BACK
    }

    private val BILLING_START: @Composable RowScope.() -> Unit = {
        Text("Hefja áskrift")
    }

    fun getBILLING_START(): @Composable RowScope.() -> Unit {
        return BILLING_START
    }

    private val BILLING_RENEW: @Composable RowScope.() -> Unit = {
        Text("Endurnýja aðgangsstöðu")
    }

    fun getBILLING_RENEW(): @Composable RowScope.() -> Unit {
        return BILLING_RENEW
    }

    private val BILLING_SUPPORT: @Composable RowScope.() -> Unit = {
        Text("Aðstoð · hello@support.example")
    }

    fun getBILLING_SUPPORT(): @Composable RowScope.() -> Unit {
        return BILLING_SUPPORT
    }
}
