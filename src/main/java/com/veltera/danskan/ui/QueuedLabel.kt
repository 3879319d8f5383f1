/*
 * Picks one of two fixed Icelandic labels from the queued flag; the returned lambda ignores its
 * RowScope argument.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
internal fun QueuedLabel(queued: Boolean): @Composable (RowScope) -> Unit = {
    Text(if (queued) "Í endurtekningu ✓" else "Æfa seinna")
}
