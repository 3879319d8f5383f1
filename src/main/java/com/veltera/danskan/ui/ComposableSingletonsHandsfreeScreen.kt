/*
 * Supplies four shared label lambdas, each with a RowScope receiver so it can serve as button
 * content, and each drawing one Text. Each is created once when the object initializes and
 * returned unchanged by its getter, so repeated calls yield the identical instance.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A collection of static lambda instances for [HandsfreeScreen].
 */
object ComposableSingletonsHandsfreeScreen {
    private val HANDSFREE_START: @Composable RowScope.() -> Unit = {
        Text("Byrja handfrjálst")
    }

    fun getHANDSFREE_START(): @Composable RowScope.() -> Unit {
        return HANDSFREE_START
    }

    private val HANDSFREE_BACK: @Composable RowScope.() -> Unit = {
        Text("← Til baka")
    }

    fun getHANDSFREE_BACK(): @Composable RowScope.() -> Unit {
        return HANDSFREE_BACK
    }

    /**
     * Distinct from HANDSFREE_BACK, with its own text, so callers choose the label that suits the
     * target.
     */
    private val HANDSFREE_BACK_TO_CATEGORY: @Composable RowScope.() -> Unit = {
        Text("Aftur í námsflokk")
    }

    fun getHANDSFREE_BACK_TO_CATEGORY(): @Composable RowScope.() -> Unit {
        return HANDSFREE_BACK_TO_CATEGORY
    }

    private val HANDSFREE_STOP: @Composable RowScope.() -> Unit = {
        Text("Stöðva æfingu")
    }

    /**
     * Returns the stored field rather than a new lambda, keeping the instance identical across
     * calls.
     */
    fun getHANDSFREE_STOP(): @Composable RowScope.() -> Unit {
        return HANDSFREE_STOP
    }
}
