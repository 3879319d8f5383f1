package com.veltera.danskan.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ErrorMessage(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error)
}
