/*
 * Shows a Danish phrase as primary-coloured title text and, when enabled, passes that same text to
 * onClick on a tap so the caller can speak it.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** Danish text that is spoken aloud when tapped. */
@Composable
fun DanishText(text: String, enabled: Boolean, onClick: (String) -> Unit) {
    Text(
        text,
        Modifier.clickable(enabled = enabled) { onClick(text) },
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
    )
}
